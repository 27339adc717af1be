/*
 * Storage exception for corrupted data, built with or without a cause.
 */
package com.fensalix.db.exceptions;

public class DataCorruptionException extends StorageException{
	public DataCorruptionException(Throwable e) {
		super(e);
	}

	public DataCorruptionException() {
	}
}
