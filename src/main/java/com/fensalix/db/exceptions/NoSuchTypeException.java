/*
 * Item exception for an unknown type; it needs a message, a cause or both, since it has no
 * constructor without arguments.
 */
package com.fensalix.db.exceptions;

public class NoSuchTypeException extends ItemException {
	public NoSuchTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoSuchTypeException(Throwable cause) {
		super(cause);
	}

	public NoSuchTypeException(String message) {
		super(message);
	}
}
