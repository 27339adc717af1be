package lordevio;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

/**
 * Runs submitted actions one after another on a single worker thread, so the caller can poll for
 * completion while it keeps answering its peer.
 */
public class TaskRunner implements Runnable {

	/**
	 * Work to run on the worker thread.
	 */
	public interface Action {
		void run() throws Exception;
	}

	private final LinkedList<Action> queue = new LinkedList<Action>();
	private int unfinished;
	private Throwable failure;
	private boolean stopped;

	public synchronized void start() {
		Thread thread = new Thread(this, "Task runner");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues the action; a failure of an earlier action is forgotten.
	 */
	public synchronized void submit(Action action) {
		failure = null;
		unfinished++;
		queue.add(action);
		notifyAll();
	}

	/**
	 * True once every submitted action has run. An action that threw makes this throw
	 * InvocationTargetException carrying what it threw.
	 */
	public synchronized boolean isFinished() throws InvocationTargetException {
		if (failure != null) {
			throw new InvocationTargetException(failure);
		}
		return unfinished == 0;
	}

	/**
	 * The worker ends after the action it is running, if any.
	 */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	public void run() {
		while (true) {
			Action action;
			synchronized (this) {
				while (queue.isEmpty() && !stopped) {
					try {
						wait();
					} catch (InterruptedException e) {
						// checked again by the loop
					}
				}
				if (stopped) {
					return;
				}
				action = queue.removeFirst();
			}
			Throwable thrown = null;
			try {
				action.run();
			} catch (Throwable t) {
				thrown = t;
			}
			synchronized (this) {
				if (thrown != null) {
					failure = thrown;
				}
				unfinished--;
			}
		}
	}

}
