/*
 * Holds one named, typed value, or an array of such values, that belongs to a Node, and converts
 * between the stored form and the requested Java type on each getter call. Setters replace the
 * type code and value and then call notifyOwner so the owning node is marked modified. Dates are
 * stored as epoch milliseconds and references as a UniqueID, so every reader converts them back.
 * writeTo and readFrom define the binary layout: a UTF name, one type byte, an int count that is
 * -1 for a single value, then each value through writeValue or readValue. After invalidate or
 * remove sets the deleted flag, every method that calls checkValid throws
 * InvalidItemStateException.
 */
package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.InvalidItemStateException;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.StorageIOException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Calendar;

public class Property implements Item {

	final static int VERSION = 1;

	/**
	 * Tears the property down without going through the owning node: only a single BinaryValue is
	 * cleared, and an array of binaries is just dropped. Unlike remove, it neither calls
	 * removeProperty nor marks blobs for deletion.
	 */
	void invalidate() {
		if (value instanceof BinaryValue) {
			((BinaryValue) value).clear();
		}
		value = null;
		name = null;
		item = null;
		deleted = true;
	}

	@Override
	public boolean equals(Object obj) {
		// item is null after both invalidate and remove, so a dead property equals nothing, not
		// even itself.
		if (item == null) // invalidated
			return false;

		if (!(obj instanceof Property))
			return false;
		Property prop = (Property) obj;

		if (!name.equals(prop.name)) {
			return false;
		}

		if (type != prop.type) {
			return false;
		}
		if (multiValued != prop.multiValued) {
			return false;
		}
		// Array equals is identity, so multi-valued properties are compared element by element
		// with Arrays.equals.
		if (multiValued) {
			if (!Arrays.equals((Object[]) value, (Object[]) prop.value)) {
				return false;
			}
		} else {
			if (!value.equals(prop.value)) {
				return false;
			}
		}

		return true;
	}

	String name;

	/*
	 * Type codes: 0 undefined, 1 string, 2 binary, 3 long, 4 double, 5 date
	 * (stored as milliseconds), 6 boolean, 7 and 8 further string-valued
	 * types, 9 unique id, 10 reference (stored as unique id).
	 */
	int type = 0;

	/**
	 * True when value holds an Object[]; the array constructor sets it, and readFrom sets it for
	 * any count above -1.
	 */
	boolean multiValued;

	/**
	 * A boxed Boolean, Long, Double, String, UniqueID or BinaryValue according to type, or an
	 * Object[] of these when multiValued; dates hold Long millis and references hold the target's
	 * UniqueID.
	 */
	Object value;

	/**
	 * Owning node, used for markModified, blob deletion and reference lookup; it is null after
	 * invalidate or remove.
	 */
	Node item;

	boolean deleted;

	public Property() {

	}

	/**
	 * Stores type and value directly, with no conversion and no notifyOwner, so the caller must
	 * pass the value already in stored form, e.g. Long millis for a date.
	 */
	Property(String name, int type, Object value, Node item) {
		this(name, item);
		this.value = value;
		this.type = type;

	}

	Property(Node item) {
		this.item = item;
	}

	/**
	 * multiValued must be set before setValues, which rejects single-valued properties; type is
	 * still 0 here, so setValues accepts any code.
	 */
	Property(String name, int type, Object[] value, Node item)
			throws ValueFormatException, StorageException {
		this(name, item);
		if (value.length == 0) {
			throw new AssertionError(
					"multivalue property need at least one value");
		}

		multiValued = true;

		setValues(value, type);

	}

	Property(String name, Node item) {
		this.name = name;
		this.item = item;
	}

	public boolean isMultiValued() throws StorageException {
		checkValid();
		return multiValued;
	}

	void notifyOwner() {
		item.markModified();
	}

	@Override
	public String getName() throws StorageException {
		checkValid();
		return name;
	}

	public int getType() throws StorageException {
		checkValid();
		return type;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so other text yields false rather
	 * than an error; binary data is first decoded by getString.
	 */
	public boolean getBoolean() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}
		switch (type) {
		case 6:
			return (Boolean) value;
		case 2:
			return Boolean.valueOf(getString());
		case 1:
			return Boolean.valueOf((String) value);
		}
		throw new ValueFormatException();
	}

	/**
	 * Text is parsed with Long.valueOf, so non-numeric text raises NumberFormatException. A double
	 * is truncated toward zero, e.g. 2.9 gives 2 and -2.9 gives -2, and a date returns its stored
	 * millis.
	 */
	public long getLong() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}
		switch (type) {
		case 2:
			return Long.valueOf(getString());
		case 1:
			return Long.valueOf((String) value);

		case 5:
		case 3:
			return ((Long) value).longValue();

		case 4:
			return (long) ((Double) value).doubleValue();
		}
		throw new ValueFormatException();
	}

	public double getDouble() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}
		switch (type) {
		case 2:
			return Double.valueOf(getString());
		case 1:
			return Double.valueOf((String) value);

		case 5:
		case 3:
			return ((Long) value).doubleValue();
		case 4:
			return (Double) value;
		}
		throw new ValueFormatException();
	}

	/**
	 * Longs, including plain type 3, are read as epoch millis in the default time zone. A double
	 * loses its fraction, e.g. 1500.7 becomes 1500 ms, and text is parsed by Iso8601Util.
	 */
	public Calendar getCalendar() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}
		switch (type) {
		case 2:
			return Iso8601Util.parse(getString());

		case 5:
		case 3: {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis((Long) value);
			return calendar;
		}

		case 4: {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(((Double) value).longValue());
			return calendar;
		}

		case 1:
			return Iso8601Util.parse((String) value);
		}
		throw new ValueFormatException();
	}

	/**
	 * Resolves a UniqueID, or a UUID held as text or binary, to a node through the owner's
	 * nodeStore.
	 */
	Node getReference() throws ValueFormatException, StorageException {
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}

		switch (type) {
		case 10:
			UniqueID ref = (UniqueID) value;
			return item.nodeStore.getItemByUuid(ref);
		case 2:
			ref = UniqueID.createFromUUIDString(getString());
			return item.nodeStore.getItemByUuid(ref);
		case 1:
			ref = UniqueID.createFromUUIDString((String) value);
			return item.nodeStore.getItemByUuid(ref);
		}
		throw new ValueFormatException();
	}

	/**
	 * Every non-binary type reports the character count of its getString form, e.g. setLong(-42)
	 * gives 3.
	 */
	public long getLength() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("This is a multi-value property");
		}

		switch (type) {
		case 2:
			return ((BinaryValue) value).getLength();

		default:
			return getString().length();
		}

	}

	/**
	 * Non-binary lengths use toString of the stored element, so a date element stored as the Long
	 * 1000 gives 4 rather than the length of an ISO string.
	 */
	public long[] getLengths() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			Object[] values = (Object[]) value;
			long l[] = new long[values.length];

			if (type == 2) {
				for (int i = 0; i < values.length; i++) {
					l[i] = ((BinaryValue) values[i]).getLength();
				}

				return l;
			} else {

				for (int i = 0; i < values.length; i++) {
					l[i] = values[i].toString().length();
				}

				return l;
			}

		} else {
			throw new ValueFormatException("This is a single value property");
		}
	}

	public String getString() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}

		switch (type) {
		case 2:
			DataInputStream in = null;
			// Binary data is read as a length-prefixed modified-UTF string, the form writeUTF
			// produces; bytes not in that form end as ValueFormatException.
			ByteArrayInputStream bais = new ByteArrayInputStream(((BinaryValue) value).getData());
			try {
				in = new DataInputStream(bais);
				return in.readUTF();
			} catch (IOException e) {
				throw new ValueFormatException("Converting binary to string failed", e);
			} finally {
				try {
					in.close();
					bais.close();

				} catch (IOException e) {
					// ignore
				}
			}
		// These types use toString of the stored object, so a reference yields its UniqueID text.
		case 6:
		case 3:
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
			return value.toString();

		// Stored millis go through getCalendar and come out as an ISO 8601 string.
		case 5:
			return Iso8601Util.format(getCalendar());

		case 1:
			return (String) value;
		}
		throw new ValueFormatException();
	}

	public byte[] getBytes() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			throw new ValueFormatException("It is a multivalue property");
		}

		return ((BinaryValue) value).getData();
	}

	/**
	 * For type 9 and 10 the stored value is the UniqueID itself.
	 */
	public UniqueID getUniqueId() throws StorageException {
		checkValid();
		return (UniqueID) value;
	}

	/**
	 * Binaries come back as byte arrays and date millis as new Calendar instances; every other
	 * type returns the stored array itself, not a copy.
	 */
	public Object[] getValues() throws ValueFormatException, StorageException {
		checkValid();
		if (multiValued) {
			if (type == 2) {
				Object[] values = (Object[]) value;
				Object[] result = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					result[i] = ((BinaryValue) values[i]).getData();
				}
				return result;
			}
			if (type == 5) {
				Object[] values = (Object[]) value;
				Object[] result = new Object[values.length];
				for (int i = 0, n = result.length; i < n; i++) {
					Calendar instance = Calendar.getInstance();
					instance.setTimeInMillis((Long) values[i]);
					result[i] = instance;
				}

				return result;
			}
			return (Object[]) value;

		} else {
			throw new ValueFormatException();
		}
	}

	/**
	 * Only valid on multi-valued properties. The type may change once from 0 and must match on
	 * every later call.
	 */
	public void setValues(Object[] values, int type) throws ValueFormatException, StorageException {
		checkValid();
		if (!multiValued) {
			throw new ValueFormatException();
		}

		if (this.type != type) {
			if (this.type != 0) {
				throw new ValueFormatException();
			}
			this.type = type;
		}
		// Existing BinaryValue objects are reused by position so their data is overwritten. Going
		// from 3 values to 2 keeps the first two and marks the third blob for deletion, while 2 to
		// 3 keeps both and adds one new BinaryValue.
		if (this.type == 2) {

			if (value == null) {
				value = new Object[0];
			}

			Object[] binaries = (Object[]) (value);
			int size = binaries == null ? 0 : binaries.length;

			if (size != values.length) {
				binaries = new Object[values.length];
				if (size > values.length) {
					System.arraycopy(value, 0, binaries, 0, values.length);
					// release the binaries that are no longer used
					for (int i = values.length; i < size; i++) {
						item.nodeStore.markBlobForDeletion((BinaryValue) ((Object[]) value)[i]);

					}
				} else {
					System.arraycopy(value, 0, binaries, 0, size);
					for (int i = size; i < values.length; i++) {
						binaries[i] = new BinaryValue(this);
					}
				}
				value = binaries;
			}

			for (int i = 0; i < values.length; i++) {
				((BinaryValue) binaries[i]).setData((byte[]) values[i]);
			}
		} else {
			// By this point type and this.type are equal. Each element must be a Node, whose UUID
			// is stored, and a non-Node element becomes ValueFormatException.
			if (type == 10) {
				Object valuesAsUuids[] = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					try {
						valuesAsUuids[i] = ((Node) (values[i])).getUuid();
					} catch (com.fensalix.db.exceptions.UnsupportedOperationException e) {
						throw new ValueFormatException(e);
					} catch (ClassCastException e) {
						throw new ValueFormatException("invalid reference value");
					}
				}

				value = valuesAsUuids;
			} else if (this.type == 5) {
				Object valuesAsMillis[] = new Object[values.length];
				for (int i = 0, n = values.length; i < n; i++) {
					Calendar calendar = (Calendar) values[i];

					valuesAsMillis[i] = calendar.getTimeInMillis();
				}

				value = valuesAsMillis;
			} else {
				// The caller's array is kept as is, so later changes to it change the property.
				value = values;
			}

		}
		notifyOwner();

	}

	/**
	 * Only the target's UniqueID is kept, so getReference must look the node up again through
	 * nodeStore.
	 */
	public void setReference(Node node) throws ValueFormatException, StorageException {
		checkValid();
		type = 10;
		try {
			value = node.getUuid();
		} catch (com.fensalix.db.exceptions.UnsupportedOperationException e) {
			throw new ValueFormatException(e);
		}

		notifyOwner();
	}

	public void setUniqueId(UniqueID id) throws ValueFormatException, StorageException {
		checkValid();
		type = 9;
		value = id;
		notifyOwner();
	}

	public void setString(String string) throws ValueFormatException, StorageException {
		checkValid();
		type = 1;
		value = string;
		notifyOwner();
	}

	/**
	 * Only string-based codes are accepted. For a reference the text is parsed into a UniqueID, so
	 * getString later returns that UniqueID's toString form.
	 */
	public void setStringOfType(String string, int type) throws ValueFormatException,
			StorageException {
		checkValid();
		if (type != 1
				&& type != 7
				&& type != 8
				&& type != 10
				) {
			throw new ValueFormatException();
		}

		this.type = type;
		if (type == 10) {
			value = UniqueID.createFromUUIDString(string);
		} else {
			value = string;
		}
		notifyOwner();
	}

	/**
	 * Unlike the other setters, it rejects an existing non-binary type and multi-valued
	 * properties; an existing BinaryValue is reused and overwritten.
	 */
	public void setBytes(byte[] bytes) throws ValueFormatException, StorageException {
		checkValid();

		if (type != 2) {
			if (type != 0) {
				throw new ValueFormatException();
			}
			type = 2;
		}

		if (multiValued) {
			throw new ValueFormatException();
		}

		if (value == null) {
			value = new BinaryValue(this);
		}

		((BinaryValue) value).setData(bytes);
		notifyOwner();
	}

	public void setLong(long value) throws ValueFormatException, StorageException {
		checkValid();
		type = 3;
		this.value = value;
		notifyOwner();
	}

	public void setDouble(double value) throws ValueFormatException, StorageException {
		checkValid();
		type = 4;
		this.value = value;
		notifyOwner();
	}

	/**
	 * Only the millis survive, and the calendar's time zone is lost; reads rebuild a Calendar in
	 * the default zone.
	 */
	public void setCalendar(Calendar calendar) throws ValueFormatException, StorageException {
		checkValid();
		type = 5;
		value = calendar.getTimeInMillis();
		notifyOwner();
	}

	public void setBoolean(boolean value) throws ValueFormatException, StorageException {
		checkValid();
		type = 6;
		this.value = value;
		notifyOwner();
	}

	/**
	 * Writes one value in the form readValue expects for the same code: fixed-width primitives,
	 * UniqueID serialization, writeUTF text, or BinaryValue's own format. A code outside the
	 * switch writes nothing.
	 */
	void writeValue(DataOutputStream out, int type, Object value) throws StorageException {

		try {
			switch (type) {
			case 2:
				((BinaryValue) value).write(out);
				break;
			case 6:
				out.writeBoolean((Boolean) value);
				break;

			case 3:
			case 5:
				out.writeLong((Long) value);
				break;

			case 4:
				out.writeDouble((Double) value);
				break;
			// Type 0 has no serialized form here; reaching it throws AssertionError.
			case 0:

				throw new AssertionError();
			case 10:
			case 9:
				UniqueID id = (UniqueID) value;
				id.serialize(out);
				break;
			case 1:
			case 7:
			case 8:
				// writeUTF fails with UTFDataFormatException above 65535 encoded bytes, which is
				// reported as StorageIOException.
				out.writeUTF((String) value);
				break;
			}
		} catch (IOException ex) {
			throw new StorageIOException(ex);
		}
	}

	/**
	 * For example, a single long property named "a" writes 3 name bytes (2 length, 1 char), 1 type
	 * byte, 4 bytes of -1 and 8 bytes of long, 16 in all.
	 */
	public void writeTo(DataOutputStream out) throws StorageException {
		checkValid();
		try {
			out.writeUTF(getName());
			// The code is narrowed to a byte, and every code from 0 to 10 fits.
			byte type = (byte) getType();
			out.writeByte(type);
			int length = -1;
			if (multiValued) {
				length = ((Object[]) this.value).length;
			}

			out.writeInt(length);

			if (multiValued) {
				Object[] values = (Object[]) this.value;
				for (int i = 0; i < length; i++) {
					writeValue(out, type, values[i]);
				}
			} else {
				writeValue(out, type, value);
			}

		} catch (IOException ex) {
			throw new StorageIOException(ex);
		}

	}

	/**
	 * Mirrors writeTo. Corrupt input shows up as a huge count (OutOfMemoryError on the array), a
	 * short stream or bad UTF, and all three become ChecksumCorruptionException; other IO errors
	 * stay StorageIOException.
	 */
	public void readFrom(DataInputStream in) throws StorageException {
		checkValid();
		try {
			name = in.readUTF();
			type = in.readByte();
			int length = in.readInt();
			// Only -1 marks a single value, so any count of 0 or more gives an array, including an
			// empty one.
			multiValued = length > -1;
			if (multiValued) {
				Object values[];
				// Only codes 6, 3, 4, 1 and 9 get typed arrays; dates, references, binaries and
				// codes 7 and 8 use Object[].
				switch (type) {
				case 6:
					values = new Boolean[length];
					break;

				case 3:
					values = new Long[length];
					break;

				case 4:
					values = new Double[length];
					break;

				case 1:
					values = new String[length];
					break;

				case 9:
					values = new UniqueID[length];
					break;

				default:
					values = new Object[length];

				}

				for (int i = 0; i < length; i++) {

					values[i] = readValue(in, type);

				}
				value = values;
			} else {
				value = readValue(in, type);
			}

		} catch (final OutOfMemoryError ex) {
			throw new ChecksumCorruptionException(ex);
		} catch (final java.io.EOFException ex) {
			throw new ChecksumCorruptionException(ex);
		} catch (final java.io.UTFDataFormatException ex) {
			throw new ChecksumCorruptionException(ex);
		} catch (IOException ex) {
			throw new StorageIOException(ex);
		}
	}

	Object readValue(DataInputStream in, int type) throws StorageException, IOException {
		Object result = null;

		// Code 0 is an assertion failure, while a code outside the switch is treated as corrupt
		// data.
		switch (type) {
		case 0:
			throw new AssertionError();
		case 6:
			result = in.readBoolean();
			break;
		case 3:
		case 5:
			result = in.readLong();
			break;
		case 4:
			result = in.readDouble();
			break;
		case 10:
		case 9:
			result = UniqueID.deserialize(in);
			break;
		case 1:
		case 7:
		case 8:
			try {
				result = in.readUTF();
			} catch (final java.io.EOFException ex) {
				throw new ChecksumCorruptionException(ex);
			} catch (final java.io.UTFDataFormatException ex) {
				throw new ChecksumCorruptionException(ex);
			}

			break;
		case 2: {
			// The BinaryValue gets this property as owner before its contents are read.
			BinaryValue bv = new BinaryValue(this);

			bv.read(in);
			result = bv;
		}
			break;
		default:
			throw new ChecksumCorruptionException();
		}

		return result;
	}

	@Override
	public Node getParent() throws ItemNotFoundException, StorageException {
		throw new IllegalStateException();
	}

	@Override
	public void remove() throws StorageException {
		checkValid();

		// Blobs are marked while item is still set, because the next steps clear it.
		if (type == 2) {
			if (multiValued) {
				Object[] objects = (Object[]) value;
				for (int i = 0; i < objects.length; i++) {
					BinaryValue binaryValue = (BinaryValue) objects[i];
					item.nodeStore.markBlobForDeletion(binaryValue);
				}
			} else {
				item.nodeStore.markBlobForDeletion((BinaryValue) value);
			}
		}

		// Once item is null and deleted is true, later checked calls throw and equals returns
		// false.
		item.removeProperty(this);
		item = null;
		deleted = true;
	}

	@Override
	public String toString() {
		if (multiValued) {

			StringBuilder sb = new StringBuilder();
			sb.append(name);
			sb.append("= [");
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(values[i]);
			}
			sb.append(']');
			return sb.toString();
		}
		return name + "= " + value;
	}

	private void checkValid() throws InvalidItemStateException {
		if (deleted) {
			throw new InvalidItemStateException();
		}
	}

}
