/*
 * Login failure, raised with or without a message.
 */
package com.fensalix.db.exceptions;

public class LoginException extends BaseException{

	public LoginException() {
	}

	public LoginException(String message) {
		super(message);
	}

}
