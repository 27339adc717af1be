package lordevio;

import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.UnsupportedOperationException;

/**
 * Keeps the sync bookkeeping of the items a transaction touches. Each record goes through
 * DatabaseManager.recordChange with kind 0 for content, 1 for place and 2 for children.
 */
public abstract class TransactionBase {

	protected DatabaseManager manager;
	protected boolean dirty;

	/**
	 * A new item gets a uuid and has its content, its place and its parent's children recorded.
	 */
	protected void registerNewItem(Node item) throws StorageException {
		item.addMixin(Node.MIX_REFERENCEABLE);
		manager.recordChange(item, 0);
		manager.recordChange(item, 1);
		try {
			markChildrenChanged(item.getParent());
		} catch (ItemNotFoundException e) {
			throw new DanglingNodeException(e);
		}
	}

	protected void commitItem(Node item) throws StorageException {
		manager.recordChange(item, 0);
	}

	protected void markMoved(Node item) throws StorageException {
		manager.recordChange(item, 1);
		dirty = true;
	}

	protected void markChildrenChanged(Node item) throws StorageException {
		manager.recordChange(item, 2);
		dirty = true;
	}

	/**
	 * Replaces the item by a ghost under the ghosts node that keeps its name, uuid and content
	 * versions, with the deletion recorded as a content change.
	 */
	protected void removeItem(Node item) throws StorageException {
		Node ghost = manager.ghostsNode.addNode(item.getName(), DatabaseManager.GHOST_TYPE);
		try {
			ghost.setUuid(item.getUuid());
			SyncMetadata.saveEntries(ghost, SyncMetadata.loadEntries(item, 0), 0);
			manager.recordChange(ghost, 0);
			item.remove();
		} catch (UnsupportedOperationException e) {
			throw new WrappedCorruptionException(e);
		}
		dirty = true;
	}

}
