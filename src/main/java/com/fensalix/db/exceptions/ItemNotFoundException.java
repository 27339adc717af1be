/*
 * Item exception for a missing item, with every combination of message and cause passed up to
 * ItemException.
 */
package com.fensalix.db.exceptions;

public class ItemNotFoundException extends ItemException{

	public ItemNotFoundException() {
	}

	public ItemNotFoundException(String message) {
		super(message);
	}

	public ItemNotFoundException(Throwable cause) {
		super(cause);
	}

	public ItemNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
