/*
 * Lifecycle of a parameterized background service: set parameters, start, stop or shut down, and
 * notify listeners of state changes.
 */
package com.fensalix.db;

import java.io.IOException;

public interface IService<P> {
	void setParams (P params) throws IOException;	
	P getParams();
	void start() throws IOException;
	boolean isStarted();
	void stop();
	void shutdown();	
	void addServiceListener(ServiceListener listener);
	void removeServiceListener(ServiceListener listener);
}
