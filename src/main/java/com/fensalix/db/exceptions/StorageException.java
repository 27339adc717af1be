/*
 * Abstract parent of storage exceptions; its constructor without arguments is protected, so only
 * subclasses can be built without a message.
 */
package com.fensalix.db.exceptions;

public abstract class StorageException extends DataException {

	protected StorageException() {
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message) {
		super(message);
	}
}
