/*
 * Callbacks a Database fires around login and logout, sync sessions, committed or rolled-back
 * transactions, and item changes.
 */
package com.fensalix.db;

import java.util.EventListener;

public interface IDatabaseListener extends EventListener {
	void syncSessionStarted(boolean lockedForAWhile);
	void syncSessionFinished();

	void loggedIn(boolean isRemoteLogin);
	void loggingOut();
	void loggedOut(boolean isRemoteLogin);
	
	void structureChanged(TransactionEvent e);
	void propertyChanged(PropertyChangedEvent e);	
	void transactionCommitted();
	
	void transactionRolledBack();
	void writeLockUnlocked();

}
