/*
 * Receives state-change events from an IService.
 */
package com.fensalix.db;

import java.util.EventListener;
import java.util.EventObject;

public interface ServiceListener extends EventListener {
	public void onStateChanged(EventObject eventObject);
}
