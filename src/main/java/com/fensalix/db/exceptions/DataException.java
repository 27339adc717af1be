/*
 * Common parent for data-layer exceptions; each constructor passes its message and cause on to
 * BaseException.
 */
package com.fensalix.db.exceptions;

public class DataException extends BaseException {

	public DataException() {
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

}
