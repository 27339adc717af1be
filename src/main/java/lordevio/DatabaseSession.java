package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DatabaseSession holds loaded items and collects changes before they
 * are written to persistent store. 
 */
public class DatabaseSession {

	DatabaseStore store;

	/* items that were changed and need saving */
	List dirtyItems = new ArrayList();
	/* items that need removal */
	List deletedItems = new ArrayList(0);

	/* items loaded so far, by key */
	HashMap loadedItems = new HashMap();
	/**
	 * Set when a save throws after its deletions are done. From then on revert and discardChanges
	 * do nothing, because the store may already hold part of that save.
	 */
	private boolean failed;

	public DatabaseSession(DatabaseStore store) {
		this.store = store;
	}

	/**
	 * disposes all loaded items and clears the state of this session
	 */
	void release() {
		for (Iterator i = loadedItems.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			Node node = (Node)entry.getValue();
			node.dispose();
		}
		
		store = null;
		dirtyItems = null;
		deletedItems = null;
		loadedItems = null;
	}

	public DatabaseStore getStore() {
		return store;
	}

	/**
	 * 
	 * @return the root of the document
	 * @throws StorageException
	 */
	public Node getRootItem() throws StorageException {
		try {
			return getItem(store.rootId);
		} catch (ItemNotFoundException e) {
			throw new DataCorruptionException();
		}
	}

	/**
	 * find an item by UUID string
	 * 
	 * @param uuid the UUID string
	 * @return the item
	 * @throws StorageException
	 */
	public Node getItemByUuidString(String uuid) throws StorageException, ValueFormatException {
		return getItemByUuid(UniqueID.createFromUUIDString(uuid));
	}

	/**
	 * find an item by UUID
	 * 
	 * @param uid the UUID
	 * @return the item
	 * @throws StorageException
	 */
	Node getItemByUuid(UniqueID uid) throws StorageException {
		return findDescendantByUuid(getRootItem(), uid);
	}

	/**
	 * Depth-first: each child's subtree is searched before the next sibling. The starting item
	 * itself is never compared. Returns null when nothing matches.
	 */
	Node findDescendantByUuid(Node item, UniqueID uuid) throws StorageException {
		for (NodeIterator i = item.getChildren(); i.hasNext();) {
			Node curr = i.nextNode();
			Property p = (Property)curr.properties.get(Node.JCR_UUID);
			if (p != null && p.getUniqueId().equals(uuid)) {
				return curr;
			}

			Node foundChild = findDescendantByUuid(curr, uuid);
			if (foundChild != null) {
				return foundChild;
			}
		}

		return null;
	}

	/**
	 * Reuses the NodeId object already used as a cache key so map lookups hit it. The scan is
	 * linear in the number of loaded items.
	 */
	NodeId getOrCreateKey(int id) {
		for (Iterator i = loadedItems.keySet().iterator(); i.hasNext();) {
			NodeId key = (NodeId)i.next();
			if (key.hasValue(id)) {
				return key; 
			}
		}
		return NodeId.fromInt(id);
	}

	/**
	 * Each key is loaded from the store at most once per session, then served from the cache.
	 */
	synchronized Node getItem(NodeId key) throws StorageException, ItemNotFoundException {
		Node node = (Node)loadedItems.get(key);
		if (node == null) {
			node = store.loadItemById(key, this);
			if (node == null) {
				throw new ItemNotFoundException(key.toString());
			}
			loadedItems.put(key, node);
		}
		return node;
	}

	void cacheItem(NodeId key, Node node) {
		loadedItems.put(key, node);
	}

	/**
	 * Save all modified items back to persistent store.
	 * 
	 * @throws StorageException
	 */
	public void save() throws StorageException {
		saveWithProgress(null, null);
	}

	/**
	 * Save all modified items back to persistent store showing the user
	 * the progress along the way.
	 * 
	 * @param progress the progress monitor to pass progress info to
	 * @throws StorageException
	 */
	public void saveWithProgress(IProgressMonitor progress, String message) throws StorageException {

		boolean needsSave = deletedItems.size() + dirtyItems.size() > 0;
		if (!needsSave) {
			return;
		}

		if (progress != null) {
			// one for each deleted and each dirty item,
			// one for assigning IDs, one for finishing
			progress.beginTask(message, 2 + dirtyItems.size() + deletedItems.size());
		}

		// first, delete 
		for (int i = 0; i < deletedItems.size(); i++) {
			Object obj = deletedItems.get(i);
			if (obj instanceof BinaryValue) {
				store.deleteBlob((BinaryValue)obj);
			}
			else if (obj instanceof Node) {
				Node node = (Node)obj;
				// Dropped from the cache first, so a deleted node is not served again by getItem.
				loadedItems.remove(node.nodeId);
				store.deleteItem(node);
			}
			else {
				throw new AssertionError("unknown object to delete");
			}

			if (progress != null) {
				progress.worked(1);
			}
		}
		deletedItems.clear();

		try {
            // assign IDs for new items
    		for (int i = 0; i < dirtyItems.size(); i++) {
    			Node item = (Node)dirtyItems.get(i);
                // Removed nodes get no id and are not written, but they stay in dirtyItems until
                // it is cleared.
                if (!item.isRemoved()) {
                    if (item.nodeId.isNew()) {
    	                int key = store.newRecordId();
    	                item.nodeId.setNewValue(key);
    				}
                }
            }

    		if (progress != null) {
    			progress.worked(1);
    		}

            // save changed items
            
    		for (int i = 0; i < dirtyItems.size(); i++) {
    			Node item = (Node)dirtyItems.get(i);
                if (!item.removed) {
        			store.writeItem(item);
                }
    			if (progress != null) {
    				progress.worked(1);
    			}
    		}
    		dirtyItems.clear();
    		
    		store.flush();
        }
		catch (StorageException e) {
			failed = true;
			throw e;
		}
		finally {
			if (progress != null) {
				progress.worked(1);
				progress.done();
			}
		}
	}

	void markItemForSave(Node item) {
		// putting in a list for later saving
		if (!dirtyItems.contains(item)) {
			dirtyItems.add(item);
		}
	}

	void markBlobForDeletion(BinaryValue item) {
		deletedItems.add(item);
	}

	void markItemForDeletion(Node item) {
		deletedItems.add(item);
	}

	/**
	 * New nodes have no record, so they are dropped. Existing ones are reloaded from the store.
	 * Blobs marked for deletion are left untouched.
	 */
	public void revert() throws StorageException {
		if (failed) return;
		
		// delete/reload all nodes
		for (Iterator i = dirtyItems.iterator(); i.hasNext();) {
			Node node = (Node)i.next();
			if (node.nodeId.isNew()) {
				loadedItems.remove(node.nodeId);
				node.dispose();
			}
			else {
				store.loadItem(node, this);
			}
		}
		dirtyItems.clear();

		// reload nodes marked as delete
		for (Iterator i = deletedItems.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof BinaryValue) {
				/* binary values are left as they are */
			}
			else if (obj instanceof Node) {
				Node node = (Node)obj;
				store.loadItem(node, this);
			}
		}
		deletedItems.clear();
	}

	/**
	 * Discard any changes
	 */
	public void discardChanges() {
		if (failed) return;
		
		// dispose of all dirty nodes
		for (Iterator i = dirtyItems.iterator(); i.hasNext();) {
			Node node = (Node)i.next();
			loadedItems.remove(node.nodeId);
			node.dispose();
		}
		dirtyItems.clear();

		// release the objects planned for deletion & reset the items
		for (Iterator i = deletedItems.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof BinaryValue) {
				((BinaryValue)obj).clear();
			}
			else if (obj instanceof Node) {
				Node node = (Node)obj;
				if (!node.isRemoved()) {
					loadedItems.remove(node.nodeId);
					node.dispose();
				}
			}
			else {
				throw new AssertionError("unknown object");
			}
		}
		deletedItems.clear();
	}
	
}
