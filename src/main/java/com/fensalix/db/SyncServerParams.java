/*
 * Immutable settings for the sync server: the listening port and whether every connection is
 * refused, with the reason.
 */
package com.fensalix.db;

public final class SyncServerParams {
	public final int port;
	public final boolean shouldRefuseAllConnections;
	public final String reasonForRefusingAllConnections;
	public SyncServerParams (int port) {
		this.port = port;
		this.shouldRefuseAllConnections = false;
		this.reasonForRefusingAllConnections = null;
	}
	/**
	 * A non-null reason turns refusal on. For example, (8080, "busy") refuses all connections,
	 * while (8080, null) matches the one-argument constructor.
	 */
	public SyncServerParams (int port, String reasonForRefusingAllConnections) {
		this.port = port;
		this.shouldRefuseAllConnections = (reasonForRefusingAllConnections != null);
		this.reasonForRefusingAllConnections = reasonForRefusingAllConnections;
	}
	
	/**
	 * Equal when the ports and refusal flags match and the reasons are equal, where a null reason
	 * equals only another null reason.
	 */
	@Override
	public boolean equals(Object anotherObject) {
		SyncServerParams another = (SyncServerParams)anotherObject;
		if (another.port != this.port) {
			return false;
		}
		if (another.shouldRefuseAllConnections != this.shouldRefuseAllConnections) {
			return false;
		}
		if (this.reasonForRefusingAllConnections != null && !this.reasonForRefusingAllConnections.equals(another.reasonForRefusingAllConnections)) {
			return false;
		}
		else if (this.reasonForRefusingAllConnections == null && another.reasonForRefusingAllConnections != null) {
			return false;
		}
		return true;
	}
	
}
