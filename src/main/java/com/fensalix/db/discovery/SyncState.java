/*
 * Possible states of a peer's sync client, as held in PeerInfo.syncClientState.
 */
package com.fensalix.db.discovery;

public enum SyncState{
	STARTED,
	SYNCHRONIZING,
	COMPLETED,
	FAILED,
}
