/*
 * Signals a broken sync rule and always needs a message.
 */
package com.fensalix.db.exceptions;

public class SyncLogicException extends BaseException {

	public SyncLogicException(String message) {
		super(message);
	}

}
