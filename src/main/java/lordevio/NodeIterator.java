/*
 * Walks a list of node ids, resolving each through the owning node's session as it is returned;
 * getSize reports the count given at construction.
 */
package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.StorageException;

import java.util.Iterator;

public class NodeIterator {

	Iterator i;
	Node node;
	int size;

	NodeIterator(Node node, Iterator i, int size) {
		this.i = i;
		this.node = node;
		this.size = size;
	}

	public boolean hasNext() {
		return i.hasNext();
	}

	/**
	 * Not updated when nextNodeRemovingMissing drops entries.
	 */
	public int getSize() {
		return size;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the next node. A child that is missing or corrupt is dropped from
	 * the owning node's children before the exception is thrown.
	 */
	public Node nextNodeRemovingMissing() throws StorageException {

		NodeId id = (NodeId) i.next();
		try {
			return node.nodeStore.getItem(id);
		} catch (ItemNotFoundException e) {
			// Removes the id from the underlying list, which for getChildren is the owning node's
			// child list, and marks that node for saving.
			i.remove();
			node.markModified();
			throw new DanglingNodeException(e);
		} catch (DataCorruptionException e) {
			i.remove();
			node.markModified();
			throw e;
		}
	}

	public Node nextNode() throws StorageException {
		NodeId id = (NodeId) i.next();
		try {
			return node.nodeStore.getItem(id);
		} catch (ItemNotFoundException e) {
			throw new DanglingNodeException(e);
		}
	}

}
