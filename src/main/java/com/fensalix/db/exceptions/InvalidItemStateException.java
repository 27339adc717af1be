/*
 * Storage exception for an item in an invalid state; it has no message.
 */
package com.fensalix.db.exceptions;

public class InvalidItemStateException extends StorageException{
}
