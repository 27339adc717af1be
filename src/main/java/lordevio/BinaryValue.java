/*
 * Holds one binary property value: the length and type code travel in the node record, and the
 * bytes are fetched from the store the first time getData finds them absent.
 */
package lordevio;

import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.StorageIOException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class BinaryValue {

	byte[] data;
	int type;
	Property property;
	boolean loaded;
	long length;

	void clear() {
		data = null;
		type = -1;
		property = null;
		length = 0;
	}

	BinaryValue(Property p) {
		this.property = p;
	}

	byte[] getData() throws StorageException {

		// With no bytes in memory, a type of zero or less has no blob to load and is treated as
		// schema corruption.
		if (data == null) {

			if (type <= 0) {
				throw new SchemaCorruptionException();
			}

			// the store fills in the data of this value
			property.item.nodeStore.store.loadBlob(this);
		}

		return data;

	}

	void setData(byte[] d) {
		loaded = true;
		data = d;
		length = d.length;
	}

	boolean isLoaded() {

		if (loaded || type == 0) {
			return true;
		}

		return false;
	}

	long getLength() {

		return length;

	}

	void write(DataOutputStream out) throws StorageException {
		try {
			out.writeLong(getLength());
			out.writeInt(type);
		} catch (IOException e) {
			throw new StorageIOException(e);
		}

	}

	void read(DataInputStream in) throws StorageException {
		try {
			// Fields are read as a long then an int, the order write uses.
			length = in.readLong();
			type = in.readInt();
		} catch (EOFException e) {
			throw new ChecksumCorruptionException(e);
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

}
