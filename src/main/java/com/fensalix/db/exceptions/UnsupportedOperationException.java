/*
 * Item exception for an unsupported operation; inside this package its simple name refers to this
 * class, not to the java.lang exception of the same name.
 */
package com.fensalix.db.exceptions;

public class UnsupportedOperationException extends ItemException {

	public UnsupportedOperationException() {
	}

	public UnsupportedOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsupportedOperationException(Throwable cause) {
		super(cause);
	}

	public UnsupportedOperationException(String message) {
		super(message);
	}

}
