/*
 * Abstract parent of item-level data exceptions; each subclass picks which of the message and
 * cause constructors it exposes.
 */
package com.fensalix.db.exceptions;

public abstract class ItemException extends DataException{

	protected ItemException() {
	}

	public ItemException(String message, Throwable cause) {
		super(message, cause);
	}

	public ItemException(Throwable cause) {
		super(cause);
	}

	public ItemException(String message) {
		super(message);
	}
}
