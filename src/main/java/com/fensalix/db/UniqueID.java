/*
 * Wraps a java.util.UUID that may be absent, giving a null identifier. The null identifier is
 * written as two zero longs, and reading two zero longs gives the null identifier back. equals,
 * hashCode and compareTo treat two null identifiers as equal and order a null identifier before
 * any non-null one.
 */
package com.fensalix.db;

import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.StorageIOException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.UUID;

import lordevio.ChecksumCorruptionException;

/**
 * Class that is used to represent unique identifiers that can have 
 * a Null value, it can also be compared
 */
public class UniqueID implements Comparable {

	/**
	 * A null here is the null identifier; there is no separate flag.
	 */
	UUID uuid;
	
	public static UniqueID createNewUUID() {
		UniqueID uid = new UniqueID();
		uid.uuid = UUID.randomUUID();
		return uid;
	}
	
	public static UniqueID createFromUUIDString(String uidString)
			throws ValueFormatException{
		UniqueID uid = new UniqueID();
		try {
			// A malformed string is reported as ValueFormatException.
			uid.uuid = UUID.fromString(uidString);
		} catch (IllegalArgumentException e) {
			throw new ValueFormatException(e);
		}
		return uid;
	}

	public static UniqueID createNull() {
		UniqueID uid = new UniqueID();
		uid.uuid = null;
		return uid;
	}

	public String toString() {
		// The null identifier prints as an empty string.
		return isNull() ? "" : uuid.toString();
	}
	
	public boolean isNull() {
		return uuid == null;
	}

	public void serialize(DataOutputStream output) throws StorageException {
		try {
			if (isNull()) {
				// Both branches write 16 bytes, so the layout is the same either way.
				output.writeLong(0);
				output.writeLong(0);
			} else {
				output.writeLong(uuid.getMostSignificantBits());
				output.writeLong(uuid.getLeastSignificantBits());
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	public long getMostSignificantBits() {
		// A null identifier reports 0 for both halves, matching its serialized form.
		return uuid == null ? 0 : uuid.getMostSignificantBits();
	}
	
	public long getLeastSignificantBits() {
		return uuid == null ? 0 : uuid.getLeastSignificantBits();
	}
	
	public static UniqueID deserialize(long a, long b) {
		UniqueID uid = new UniqueID();
		// Both halves zero gives the null identifier, mirroring serialize.
		if (a == 0 && b == 0)
			uid.uuid = null;
		else
			uid.uuid = new UUID(a, b);
		return uid;
	}

	public static UniqueID deserialize(DataInputStream input)
			throws StorageException {
		UniqueID uid = new UniqueID();
		long a, b;
		try {
			a = input.readLong();
			b = input.readLong();
		} catch (EOFException e) {
			// A stream that ends before 16 bytes are read is reported as corruption.
			throw new ChecksumCorruptionException(e);
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
		if (a == 0 && b == 0)
			uid.uuid = null;
		else
			uid.uuid = new UUID(a, b);
		return uid;
	}

	public boolean equals(Object object) {
		if (!(object instanceof UniqueID))
			return false;
		UniqueID other = (UniqueID) object;
		// Two null identifiers are equal; a null one never equals a non-null one.
		if (isNull())
			return other.isNull();
		return uuid.equals(other.uuid);
	}
	
	public int hashCode() {
		return isNull() ? 0 : uuid.hashCode();
	}
	
	public int compareTo(Object object) {
		UniqueID other = (UniqueID) object;
		// Non-null values use UUID ordering. Example: null against non-null gives -1, and the
		// reverse gives 1. A non-UniqueID argument throws ClassCastException.
		return isNull() ? (other.isNull() ? 0 : -1) : (other.isNull() ? 1 : uuid
				.compareTo(other.uuid));
	}

}
