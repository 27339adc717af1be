/*
 * Item exception for a badly formatted value, with constructors for a message, a cause, both or
 * neither.
 */
package com.fensalix.db.exceptions;

public class ValueFormatException extends ItemException{

	public ValueFormatException() {
		super();
	}

	public ValueFormatException(String message) {
		super(message);
	}

	public ValueFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValueFormatException(Throwable cause) {
		super(cause);
	}

}
