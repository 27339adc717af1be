/*
 * The constructor walks the node's children once and keeps their uuids in order. writeTo sends the
 * base fields, then a count and each uuid; readFrom reads them back in the same order into an
 * instance made by the private constructor.
 */
package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mode 2 record: the uuids of an item's children, in their order.
 */
class ChildrenItem extends ItemUpdate {

	private List<UniqueID> childIds = new ArrayList<UniqueID>();

	public ChildrenItem(Node node) throws StorageException, com.fensalix.db.exceptions.UnsupportedOperationException {
		super(node);
		for (NodeIterator i = node.getChildren(); i.hasNext();) {
			childIds.add(i.nextNode().getUuid());
		}
	}

	/**
	 * Used only by readFrom; the id and the list are filled from the stream.
	 */
	private ChildrenItem() {
	}

	public List<UniqueID> getChildIds() {
		return childIds;
	}

	@Override
	public void writeTo(DataOutputStream out, boolean withChange) throws StorageException, IOException {
		writeFields(out, withChange);
		// The count lets readFrom know how many uuids follow; an item with no children writes 0
		// and nothing more.
		out.writeInt(childIds.size());
		for (UniqueID id : childIds) {
			id.serialize(out);
		}
	}

	public static ChildrenItem readFrom(DataInputStream in, boolean withChange) throws StorageException, IOException {
		ChildrenItem item = new ChildrenItem();
		item.readFields(in, withChange);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			item.childIds.add(UniqueID.deserialize(in));
		}
		return item;
	}

}
