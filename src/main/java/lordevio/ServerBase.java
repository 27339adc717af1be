/*
 * Service listeners are kept in a list that is guarded by its own monitor. notifyStateChanged
 * copies the list under that monitor and calls the listeners outside it. A listener can therefore
 * add or remove listeners during the callback without changing the loop, and no lock is held while
 * the listeners run.
 */
package lordevio;

import com.fensalix.db.IService;
import com.fensalix.db.ServiceListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Keeps the service listeners of an IService and tells them of each change of its state.
 */
public abstract class ServerBase<P> implements IService<P> {

	private final List<ServiceListener> serviceListeners = new ArrayList<ServiceListener>();

	public void addServiceListener(ServiceListener listener) {
		synchronized (serviceListeners) {
			serviceListeners.add(listener);
		}
	}

	public void removeServiceListener(ServiceListener listener) {
		synchronized (serviceListeners) {
			serviceListeners.remove(listener);
		}
	}

	protected void notifyStateChanged() {
		List<ServiceListener> copy;
		synchronized (serviceListeners) {
			copy = new ArrayList<ServiceListener>(serviceListeners);
		}
		// One event, with this service as its source, goes to every listener.
		EventObject event = new EventObject(this);
		for (ServiceListener listener : copy) {
			listener.onStateChanged(event);
		}
	}

}
