/*
 * Implements every IDatabaseListener callback as an empty method, so a subclass overrides only the
 * notices it needs.
 */
package com.fensalix.db;

public class DatabaseListenerAdapter implements IDatabaseListener {
	@Override
	public void syncSessionStarted(boolean lockedForAWhile) {
		
	}
	@Override
	public void syncSessionFinished() {
		
	}
	@Override
	public void structureChanged(TransactionEvent e) {
		
	}
	@Override
	public void propertyChanged(PropertyChangedEvent e) {
		
	}
	@Override
	public void loggedIn(boolean isRemoteLogin) {
		
	}
	@Override
	public void loggedOut(boolean isRemoteLogin) {
		
	}
	@Override
	public void transactionCommitted() {
		
	}
	@Override
	public void transactionRolledBack() {
		
	}
	
	@Override
	public void loggingOut() {
	}
	
	@Override
	public void writeLockUnlocked() {
	}
}
