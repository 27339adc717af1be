/*
 * Reports a locked database and carries two reasons: the one held by the lock and the one given by
 * the locking request.
 */
package com.fensalix.db.exceptions;

import com.fensalix.db.LockingReason;

public class DatabaseLockedException extends BaseException{
	public LockingReason reason;
	public LockingReason lockingRequestReason;

	public DatabaseLockedException(String message, LockingReason lockReason, LockingReason lockingRequestReason ) {
		super(message);
		reason = lockReason;
		this.lockingRequestReason = lockingRequestReason; 
	}

}
