/*
 * The constructor snapshots a node's name, a ghost flag and all its properties. writeTo and
 * readFrom mirror each other field by field: the base fields, then the name, the flag and the
 * property count, then each property. A single value is wrapped in a one-element array so one loop
 * handles both single and multiple values, and the count marks which it was.
 */
package lordevio;

import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0 record: an item's name, all its properties and whether it is a ghost. On the wire a
 * property is its name, type byte, value count (-1 for a single value) and values; binary values
 * travel as their length and bytes.
 */
class FolderRecord extends ItemUpdate {

	private String name;
	private boolean ghost;
	private List<Property> properties = new ArrayList<Property>();

	public FolderRecord(Node node) throws StorageException, com.fensalix.db.exceptions.UnsupportedOperationException {
		super(node);
		name = node.getName();
		// An item counts as a ghost when its primary type name equals DatabaseManager.GHOST_TYPE.
		ghost = DatabaseManager.GHOST_TYPE.equals(node.getPrimaryNodeType().getName());
		for (PropertyCursor i = node.getProperties(); i.hasNext();) {
			properties.add(i.next());
		}
	}

	private FolderRecord() {
	}

	public String getName() {
		return name;
	}

	public boolean isGhost() {
		return ghost;
	}

	public PropertyCursor getProperties() {
		return new PropertyCursor(properties);
	}

	@Override
	public void writeTo(DataOutputStream out, boolean withChange) throws StorageException, IOException {
		writeFields(out, withChange);
		out.writeUTF(name);
		out.writeBoolean(ghost);
		out.writeInt(properties.size());
		for (Property p : properties) {
			int type = p.getType();
			out.writeUTF(p.getName());
			out.writeByte(type);
			Object[] values = p.multiValued ? (Object[]) p.value : new Object[] { p.value };
			// Examples: a two-value tags property writes 2 and then two values, a single string
			// writes -1 and then one value.
			out.writeInt(p.multiValued ? values.length : -1);
			for (Object value : values) {
				// For type 2 each value is written here as its length and raw bytes, and not by
				// writeValue.
				if (type == 2) {
					byte[] data = ((BinaryValue) value).getData();
					out.writeInt(data.length);
					out.write(data);
				} else {
					p.writeValue(out, type, value);
				}
			}
		}
	}

	public static FolderRecord readFrom(DataInputStream in, boolean withChange) throws StorageException, IOException {
		FolderRecord record = new FolderRecord();
		record.readFields(in, withChange);
		record.name = in.readUTF();
		record.ghost = in.readBoolean();
		int count = in.readInt();
		for (int c = 0; c < count; c++) {
			String name = in.readUTF();
			int type = in.readByte();
			int length = in.readInt();
			// The value stays null until every value has been read, because binary values need the
			// Property itself to be built.
			Property p = new Property(name, type, (Object) null, null);
			// A count of 0 still marks a multi-valued property, one with an empty array; only -1
			// means single.
			p.multiValued = length > -1;
			Object[] values = new Object[p.multiValued ? length : 1];
			for (int i = 0; i < values.length; i++) {
				if (type == 2) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					BinaryValue value = new BinaryValue(p);
					value.setData(data);
					values[i] = value;
				} else {
					values[i] = p.readValue(in, type);
				}
			}
			// A single value is unwrapped from its one slot, so the value has the same form that
			// writeTo expected.
			p.value = p.multiValued ? values : values[0];
			record.properties.add(p);
		}
		return record;
	}

}
