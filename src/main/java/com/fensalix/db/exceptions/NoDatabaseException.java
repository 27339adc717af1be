/*
 * Signals that no database is available; it takes no message.
 */
package com.fensalix.db.exceptions;

public class NoDatabaseException extends BaseException{}
