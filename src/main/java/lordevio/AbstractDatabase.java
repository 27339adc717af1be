package lordevio;

import com.fensalix.db.IAppInitializer;
import com.fensalix.db.IDatabaseListener;
import com.fensalix.db.LockingReason;
import com.fensalix.db.exceptions.DatabaseLockedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by a database and its sync server: the manager of the open session, the listeners
 * and the lock. The write lock belongs to one thread and is re-entrant for it; read locks may be
 * held by several threads while no other thread writes.
 */
public abstract class AbstractDatabase {

	private static final int DEFAULT_LOCK_TIMEOUT_MS = 2000;

	protected DatabaseManager manager;
	protected IAppInitializer initializer;
	protected final List<IDatabaseListener> listeners = new ArrayList<IDatabaseListener>();
	protected final LockState lockState = new LockState();
	private int clientVersion;

	/**
	 * Who holds the lock, and for what reason. Guarded by its own monitor.
	 */
	protected static class LockState {
		private Thread writer;
		private int writeDepth;
		private LockingReason writeReason;
		private final Map<Thread, Integer> readers = new HashMap<Thread, Integer>();
		private LockingReason readReason;

		/**
		 * The reason of the write holder, or else of the last reader.
		 */
		public synchronized LockingReason getOwner() {
			return writer != null ? writeReason : readReason;
		}

		private boolean isFreeForWrite(Thread thread) {
			if (writer != null && writer != thread) {
				return false;
			}
			return readers.isEmpty() || (readers.size() == 1 && readers.containsKey(thread));
		}

		private boolean isFreeForRead(Thread thread) {
			return writer == null || writer == thread;
		}

		/**
		 * Waits until the lock is free for the thread, at most timeout ms; 0 does not wait.
		 */
		private void await(boolean write, LockingReason reason, int timeout) throws DatabaseLockedException {
			Thread thread = Thread.currentThread();
			long deadline = System.currentTimeMillis() + timeout;
			while (write ? !isFreeForWrite(thread) : !isFreeForRead(thread)) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					throw new DatabaseLockedException("The database is locked", getOwner(), reason);
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					// the wait is checked again by the loop
				}
			}
		}
	}

	protected void lock(LockingReason reason) throws DatabaseLockedException {
		lockWrite(reason, DEFAULT_LOCK_TIMEOUT_MS);
	}

	protected void lockWrite(LockingReason reason, int timeout) throws DatabaseLockedException {
		synchronized (lockState) {
			lockState.await(true, reason, timeout);
			if (lockState.writer == null) {
				lockState.writer = Thread.currentThread();
				lockState.writeReason = reason;
			}
			lockState.writeDepth++;
		}
	}

	protected void lockRead(LockingReason reason, int timeout) throws DatabaseLockedException {
		synchronized (lockState) {
			lockState.await(false, reason, timeout);
			Thread thread = Thread.currentThread();
			Integer depth = lockState.readers.get(thread);
			lockState.readers.put(thread, depth == null ? 1 : depth + 1);
			lockState.readReason = reason;
		}
	}

	/**
	 * Releases one write level; releasing the last one tells the listeners.
	 */
	protected void unlockWrite() {
		synchronized (lockState) {
			ensureWriteLocked();
			if (--lockState.writeDepth > 0) {
				return;
			}
			lockState.writer = null;
			lockState.writeReason = null;
			lockState.notifyAll();
		}
		for (IDatabaseListener l : getListeners()) {
			l.writeLockUnlocked();
		}
	}

	protected void unlockRead() {
		synchronized (lockState) {
			Thread thread = Thread.currentThread();
			Integer depth = lockState.readers.get(thread);
			if (depth == null) {
				throw new IllegalStateException("The read lock is not held by this thread");
			}
			if (depth == 1) {
				lockState.readers.remove(thread);
				lockState.notifyAll();
			} else {
				lockState.readers.put(thread, depth - 1);
			}
		}
	}

	protected void ensureWriteLocked() {
		synchronized (lockState) {
			if (lockState.writer != Thread.currentThread()) {
				throw new IllegalStateException("The write lock is not held by this thread");
			}
		}
	}

	protected List<IDatabaseListener> getListeners() {
		synchronized (listeners) {
			return new ArrayList<IDatabaseListener>(listeners);
		}
	}

	protected DbSyncStore getSyncStore() {
		return new DbSyncStore(manager);
	}

	/**
	 * Keeps the version that the sync client announced at login.
	 */
	protected void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}

}
