package com.fensalix.db.exceptions;

/**
 * Checked base of every exception the database raises.
 */
public class BaseException extends Exception {

	public BaseException() {
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

}
