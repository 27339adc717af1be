/*
 * Failure in a peer database, built from either a cause or a message.
 */
package com.fensalix.db.exceptions;

public class PeerDatabaseException extends BaseException{

	public PeerDatabaseException(Throwable cause) {
		super(cause);
	}
	
	public PeerDatabaseException(String s) {
		super(s);
	}
}
