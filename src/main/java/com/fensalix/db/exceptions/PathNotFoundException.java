/*
 * Item exception for a path that does not resolve; it needs a message, a cause or both.
 */
package com.fensalix.db.exceptions;

public class PathNotFoundException extends ItemException {
	public PathNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public PathNotFoundException(Throwable cause) {
		super(cause);
	}

	public PathNotFoundException(String message) {
		super(message);
	}

}
