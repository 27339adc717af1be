/*
 * Signals a call that needs a login and keeps the locking reason given by that request.
 */
package com.fensalix.db.exceptions;

import com.fensalix.db.LockingReason;

public class NotLoggedInException extends BaseException{
	public LockingReason lockingRequestReason;

	public NotLoggedInException(LockingReason lockingRequestReason) {
		this.lockingRequestReason = lockingRequestReason;
	}
}
