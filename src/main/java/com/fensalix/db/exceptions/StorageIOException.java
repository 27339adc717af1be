/*
 * Wraps an IOException as a storage exception and reuses its message; it can also be built from a
 * message alone or from nothing.
 */
package com.fensalix.db.exceptions;

import java.io.IOException;

public class StorageIOException extends StorageException{

	public StorageIOException(IOException e) {
		super(e.getMessage(), e);
	}

	public StorageIOException(String message) {
		super(message);
	}

	public StorageIOException() {
	}
}
