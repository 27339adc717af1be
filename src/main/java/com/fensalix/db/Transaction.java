/*
 * Gives callers access to the nodes of a storage tree, passed around as plain Objects: it adds,
 * moves, copies and deletes items, and reads and writes their properties and mixins. Names with
 * the reserved prefixes are hidden from readers and rejected by writers. Every change records the
 * node in changedItems and sets dirty; commit pushes each recorded node through commitItem and
 * then commits the manager, while rollback clears the list and reverts. Change notifications go to
 * the owning Database at once, unless bulk mode is active, in which case they wait for
 * endBulkMode. close must be the last call, because it clears manager and database.
 */
package com.fensalix.db;

import com.fensalix.db.exceptions.DataException;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.NoSuchTypeException;
import com.fensalix.db.exceptions.PathNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lordevio.DatabaseManager;
import lordevio.Node;
import lordevio.NodeIterator;
import lordevio.NodeType;
import lordevio.Property;
import lordevio.PropertyCursor;
import lordevio.SyncMetadata;
import lordevio.TransactionBase;
import lordevio.WrappedCorruptionException;

/**
 * Transaction gives access to the database items. Changes made through it
 * are collected until they are committed or rolled back.
 */
public final class Transaction extends TransactionBase {

	// List of changed items since last commit or rollback
	private ArrayList<Node> changedItems = new ArrayList<Node>();
	// Parent database
	private Database database;
	/**
	 * Consulted for type compatibility, new item setup, delete permission and which properties
	 * copyItem may copy.
	 */
	private IAppInitializer initializer;
	/**
	 * Set when commit fails, so that close logs the database out instead of rolling back.
	 */
	private boolean failed;
	/**
	 * Forwarded to notifyLoggedOut when a failed transaction is closed.
	 */
	private boolean keepOpen;
	// Nesting depth of bulk mode
	private int bulkDepth;
	/**
	 * When true, commit, rollback, markChanged and flushIfIdle throw IllegalStateException.
	 */
	private boolean readOnly;
	int pendingCount;
	/**
	 * Sent with every structure and property-change notification that this transaction passes to
	 * the database.
	 */
	private Object tag;
	// Set while reusing is disabled
	boolean reusingDisabled; 

	Transaction(DatabaseManager manager, boolean keepOpen, Database database,
			IAppInitializer initializer, boolean readOnly) {
		// manager and dirty are inherited fields that the rest of the class relies on.
		this.manager = manager;
		this.keepOpen = keepOpen;
		this.database = database;
		this.initializer = initializer;
		this.readOnly = readOnly;
	}
	
	/** 
	 * Releases the transaction, rolling back uncommitted changes
	 */
	void close() throws StorageException {
		try {
			// A failed transaction is not rolled back; only the logout path runs.
			if (failed) {
				// notifyLoggedOut is sent only when tryLogOut reports success.
				if (database.tryLogOut())
					database.notifyLoggedOut(keepOpen);
			} else {
				// rollback also sends the rolled-back and structure-changed notifications.
				if (dirty) {
					Log.warning("Uncommitted transaction - rolling back");
					rollback();
				}
				// bulkDepth is still above zero, so the notification it held back is sent now.
				if (isBulkMode())
					notifyDatabase();
			}
		} finally {
			// Runs even if rollback throws; afterwards any method that reaches manager or database
			// fails with NullPointerException.
			manager = null;
			database = null;
		}
	}

	public Object getRootItem() throws StorageException {
		// getParentItem returns null for this node.
		return manager.dataNode;
	}

	public void commit() throws StorageException {
		commit(null, null);
	}

	public void commit(IProgressMonitor monitor, String label)
			throws StorageException {
		// The check comes before anything is written.
		if (readOnly)
			throw new IllegalStateException();
		try {
			// Each node is committed before manager.commit. The list is cleared only after every
			// node succeeds, so a throw leaves it intact.
			for (Node changed : changedItems)
				commitItem(changed);
			changedItems.clear();
			manager.commit(monitor, label);
			dirty = false;
			database.notifyTransactionCommitted();
		} catch (StorageException e) {
			// Recorded before rethrowing so that close takes the logout path.
			failed = true;
			throw e;
		}
	}

	public void disableReusing() {
		synchronized (this) {
			// The field is read and written under this object's monitor.
			reusingDisabled = true;
		}
	}

	public void enableReusing() {
		synchronized (this) {
			reusingDisabled = false;
			// Wakes a single thread waiting on this object's monitor; the synchronized block
			// provides the ownership that notify needs.
			notify();
		}
	}

	/** Permanently removes the records of deleted items */
	public int forgetDeletedItems(IProgressMonitor monitor, String label)
			throws DataException {
		// The first beginTask passes 0 as the total while the size is still unknown; the second
		// passes the real count.
		if (monitor != null)
			monitor.beginTask(label, 0);
		NodeIterator iterator = manager.ghostsNode.getChildren();
		// The children are copied into a list first, so removing them does not disturb the
		// iterator.
		List<Node> list = new ArrayList<Node>(iterator.getSize());
		while (iterator.hasNext())
			list.add(iterator.nextNode());
		if (monitor != null)
			monitor.beginTask(label, list.size());
		for (Node item : list) {
			item.remove();
			// Only dirty is set; the removed nodes are not added to changedItems. With no ghost
			// children the method returns 0.
			dirty = true;
			if (monitor != null)
				monitor.worked(1);
		}
		return list.size();
	}

	/** 
	 * Adds item to the database 
	 * @param parent Parent node of an item as it will appear in the database
	 * @param primaryType Type of item as it will appear in database, null means -
	 * that default type must be used.
	 */
	public Object addItem(Object parent, String primaryType)
			throws DataException {
		// An empty base name and a null uid are passed on to the full overload.
		return addItem(parent, primaryType, "", null);
	}

	/** 
	 * Adds item to database with custom name 
	 * @param parent Parent node of an item as it will appear in the database
	 * @param primaryType Type of item as it will appear in database, null means -
	 * that default type must be used.
	 * @param baseName Name to be used for the new item
	 */
	public Object addItem(Object parent, String primaryType, String baseName)
			throws DataException {
		return addItem(parent, primaryType, baseName, null);
	}

	/**
	 * Adds item to database with custom name and forced unique id 
	 * @param parent Parent node of an item as it will appear in the database
	 * @param primaryType Type of item as it will appear in database, null means -
	 * that default type must be used.
	 * @param baseName Name to be used for the new item
	 * @param uid Unique Identifier to be assigned to the new item, or null
	 */
	public Object addItem(Object parent, String primaryType, String baseName,
			UniqueID uid) throws DataException {

		// throws an exception if it should not be allowed
		initializer.checkTypeCompatibility(this, parent, primaryType);
		// The order is: compatibility check, node creation, initializer setup, then the structure
		// notification. A rejected type throws before any node exists.
		Node newItem = newItem(parent, baseName, primaryType, uid);
		initializer.initNewItem(this, newItem);
		flushIfIdle();
		return newItem;
	}

	private Node newItem(Object parent, String baseName, String primaryType,
			UniqueID uid) throws StorageException {
		Node nparent = (Node) parent;
		Node item;
		// A null type lets addNode choose the default type.
		if (primaryType == null)
			item = nparent.addNode(baseName);
		else
			item = nparent.addNode(baseName, primaryType);
		if (uid != null)
			item.setUuid(uid);
		// Inherited hook that registers the fresh node with the base class.
		registerNewItem(item);
		return item;
	}

	public void insertItem(Object parent, Object child, Object before,
			boolean asFirst) throws com.fensalix.db.exceptions.UnsupportedOperationException, DataException {
		// The child's own type is checked against the new parent before it is moved.
		String primaryType = getPrimaryType(child);
		initializer.checkTypeCompatibility(this, parent, primaryType);

		Node nParent = (Node) parent;
		Node nChild = (Node) child;
		Node nBefore = (Node) before;

		Node oldParent;
		try {
			// A node without a parent is reported as a bad argument rather than a missing item.
			oldParent = nChild.getParent();
		} catch (ItemNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		nParent.reorderChild(nChild, nBefore, asFirst);
		// The references are compared. Only a move across parents marks the child as moved and the
		// old parent as changed; the new parent is marked in both cases.
		if (nParent != oldParent) {
			markMoved(nChild);
			markChildrenChanged(oldParent);
		}
		markChildrenChanged(nParent);
		flushIfIdle();
	}

	public void appendItem(Object parent, Object child)
			throws com.fensalix.db.exceptions.UnsupportedOperationException, DataException {
		String primaryType = getPrimaryType(child);
		initializer.checkTypeCompatibility(this, parent, primaryType);

		Node nParent = (Node) parent;
		Node nChild = (Node) child;

		Node oldParent;
		try {
			oldParent = nChild.getParent();
		} catch (ItemNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		// Works like insertItem, but always places the child last.
		nParent.appendChild(nChild);
		if (nParent != oldParent) {
			markMoved(nChild);
			markChildrenChanged(oldParent);
		}
		markChildrenChanged(nParent);
		flushIfIdle();
	}

	private static final String licensePath = "license";

	/**
	 * The license node lives under sysNode and is created on first access, including a read.
	 * Neither path adds it to changedItems.
	 */
	private Node licenseItem() throws StorageException {
		Node item;
		try {
			item = manager.sysNode.getChild(licensePath);
		} catch (PathNotFoundException e) {
			item = manager.sysNode.addNode(licensePath);
		}
		return item;
	}

	public void setLicensePropertyAsLong(String path, long value)
			throws ValueFormatException, StorageException {
		licenseItem().setProperty(path, value);
	}

	public long getLicensePropertyAsLong(String path)
			throws PathNotFoundException, ValueFormatException,
			StorageException {
		// Throws PathNotFoundException when the path is absent; it never returns a default.
		return licenseItem().getProperty(path).getLong();
	}

	public Object getItemByName(Object parent, String itemName)
			throws PathNotFoundException, StorageException {
		return ((Node) parent).getChild(itemName);
	}

	public String getName(Object item) throws StorageException {
		return ((Node) item).getName();
	}

	public String getPrimaryType(Object item) throws StorageException {
		return ((Node) item).getPrimaryNodeType().getName();
	}

	public List<String> getProperyNames(Object item) throws StorageException {
		Node nitem = (Node) item;
		ArrayList<String> names = new ArrayList<String>();
		// Names with reserved prefixes are skipped, so the list holds only user properties.
		PropertyCursor properties = nitem.getProperties();
		while (properties.hasNext()) {
			String name = properties.next().getName();
			if (isReservedProperty(name))
				continue;
			names.add(name);
		}
		return names;
	}

	private boolean isReservedProperty(String name) {
		// The prefix test is case-sensitive, so "JCR:x" is not reserved.
		if (name.startsWith("jlc:"))
			return true;
		if (name.startsWith("jcr:"))
			return true;
		if (name.startsWith("M:"))
			return true;
		return false;
	}

	public String getPropertyAsText(Object item, String propertyName)
			throws DataException {
		String result = getPropertyAsString(item, propertyName);
		// A missing property yields "" here, while getPropertyAsString returns null.
		if (result == null)
			result = "";
		return result;
	}

	public boolean hasProperty(Object item, String propertyName)
			throws StorageException {
		// Every public getter and setter that takes a property name rejects reserved names with
		// IllegalArgumentException.
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		if (((Node) item).findProperty(propertyName) != null)
			return true;
		return false;
	}

	public Object[] getPropertyValues(Object item, String propertyName)
			throws StorageException, ValueFormatException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Property p = ((Node) item).findProperty(propertyName);
		// Returns null for a missing property; the long and boolean getters throw
		// PathNotFoundException instead.
		return p == null ? null : p.getValues();
	}

	public String getPropertyAsString(Object item, String propertyName)
			throws StorageException, ValueFormatException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Property p = ((Node) item).findProperty(propertyName);
		return p == null ? null : p.getString();
	}

	public UniqueID getPropertyAsUniqueID(Object item, String propertyName)
			throws StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Property p = ((Node) item).findProperty(propertyName);
		return p == null ? null : p.getUniqueId();
	}

	public Calendar getPropertyAsDate(Object item, String propertyName)
			throws StorageException, ValueFormatException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Property p = ((Node) item).findProperty(propertyName);
		return p == null ? null : p.getCalendar();
	}

	public long getPropertyAsLong(Object item, String propertyName)
			throws PathNotFoundException, StorageException,
			ValueFormatException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		// getProperty throws when the property is absent, unlike findProperty.
		return ((Node) item).getProperty(propertyName).getLong();
	}

	public boolean getPropertyAsBoolean(Object item, String propertyName)
			throws PathNotFoundException, StorageException,
			ValueFormatException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		return ((Node) item).getProperty(propertyName).getBoolean();
	}

	private boolean isBulkMode() {
		if (bulkDepth > 0)
			return true;
		return false;
	}

	private void markChanged(Node node, String propertyName) {
		if (readOnly)
			throw new IllegalStateException();
		// The contains check keeps each node in the list at most once; it scans the list, so its
		// cost grows with the number of changed nodes.
		if (!changedItems.contains(node))
			changedItems.add(node);
		dirty = true;
		// A null name, used by uid and mixin changes, and bulk mode both suppress the property
		// notification. A null database means the transaction has been closed.
		if (propertyName != null && !isBulkMode() && database != null)
			database.notifyPropertyChanged(propertyName, node, getTag());
	}

	/** 
	 * Notifies the database about changes, but only if not in bulk mode
	 */
	private void flushIfIdle() {
		if (readOnly)
			throw new IllegalStateException();
		// Structure notifications are held back while bulkDepth is above zero.
		if (isBulkMode())
			return;
		notifyDatabase();
	}

	/** Enters bulk mode, in which change notifications are deferred */
	public void beginBulkMode() {
		// Nested calls must be matched: two begins need two ends before flushIfIdle notifies
		// again.
		++bulkDepth;
	}

	/** Leaves one level of bulk mode */
	public void endBulkMode() {
		// Calling end without a matching begin is a programming error.
		if (bulkDepth == 0)
			throw new AssertionError();
		--bulkDepth;
		// Every end notifies, even one still inside an outer level. For example, depth 2 drops to
		// 1 and still sends a notification.
		notifyDatabase();
	}

	private void notifyDatabase() {
		// database is null after close, so nothing is sent.
		if (database != null)
			database.notifyStructureChanged(tag);
	}

	public void setPropertyAsString(Object item, String propertyName,
			String value) throws ValueFormatException, StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Node nitem = (Node) item;
		// The value is written first; markChanged then records the node and sends the
		// notification.
		nitem.setProperty(propertyName, value);
		markChanged(nitem, propertyName);
	}

	public void setPropertyAsUniqueID(Object item, String propertyName,
			UniqueID value) throws ValueFormatException, StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Node nitem = (Node) item;
		nitem.setProperty(propertyName, value);
		markChanged(nitem, propertyName);
	}

	public void setPropertyValues(Object item, String propertyName,
			Object[] values, int type) throws ValueFormatException,
			StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Node node = (Node) item;
		// The type code goes straight to the storage layer.
		node.setProperty(propertyName, values, type);
		markChanged(node, propertyName);
	}

	public void setPropertyAsDate(Object item, String propertyName,
			Calendar date) throws ValueFormatException, StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Node nitem = (Node) item;
		nitem.setProperty(propertyName, date);
		markChanged(nitem, propertyName);
	}

	public void setPropertyAsLong(Object item, String propertyName, long value)
			throws ValueFormatException, StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Node nitem = (Node) item;
		nitem.setProperty(propertyName, value);
		markChanged(nitem, propertyName);
	}

	public void setPropertyAsBoolean(Object item, String propertyName,
			boolean value) throws ValueFormatException, StorageException {
		if (isReservedProperty(propertyName))
			throw new IllegalArgumentException();
		Node nitem = (Node) item;
		nitem.setProperty(propertyName, value);
		markChanged(nitem, propertyName);
	}

	public void setUniqueID(Object item, UniqueID uid) throws StorageException {
		Node nitem = (Node) item;
		nitem.setUuid(uid);
		// The name is null, so no property notification is sent; no structure notification is sent
		// either.
		markChanged(nitem, null);
	}

	public void addMixin(Object item, String name) throws StorageException {
		Node nitem = (Node) item;
		nitem.addMixin(name);
		markChanged(nitem, null);
	}

	public ItemIterator getItems(Object parent) throws StorageException {
		Node nparent = (Node) parent;
		return new ItemIterator(nparent.getChildren());
	}

	public List<Object> getItemsAsList(Object parent) throws StorageException {
		ItemIterator i = getItems(parent);
		List<Object> l = new ArrayList<Object>(i.getSize());
		while (i.hasNext())
			l.add(i.nextItem());
		return l;
	}

	public Object getParentItem(Object item) throws StorageException {
		Node nitem = (Node) item;
		try {
			// The root item reports no parent.
			return nitem == manager.dataNode ? null : nitem.getParent();
		} catch (ItemNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isDirty(Object item) {
		// Only nodes changed through the property, uid and mixin setters count; added or deleted
		// items do not.
		return changedItems.contains(item);
	}

	public Object getItemAtIndex(Object item, int index)
			throws ItemNotFoundException, StorageException {
		return ((Node) item).getChildAt(index);
	}

	public boolean hasMixin(Object item, String mixin) throws StorageException {
		// Always false for the referenceable mixin, whatever the node holds.
		if (Node.MIX_REFERENCEABLE.equals(mixin))
			// the referenceable mixin is hidden from callers
			return false;
		Node node = (Node) item;
		return node.hasMixin(mixin);
	}

	public String[] getMixins(Object item) throws StorageException {
		NodeType[] nodeTypes = ((Node) item).getMixinTypes();
		// Sized one less than the mixin types, because the referenceable mixin is left out of the
		// result.
		String[] rv = new String[nodeTypes.length - 1];
		int i = 0;
		for (NodeType nodeType : nodeTypes) {
			String name = nodeType.getName();
			if (Node.MIX_REFERENCEABLE.equals(name))
				// skip "mix:referenceable"
				continue;
			rv[i++] = name;
		}
		return rv;
	}

	public void removeMixin(Object item, String mixin)
			throws NoSuchTypeException, StorageException {
		// Removing the referenceable mixin is silently ignored.
		if (Node.MIX_REFERENCEABLE.equals(mixin)) {
			// the referenceable mixin is hidden from callers
			return;
		}
		Node node = (Node) item;
		node.removeMixin(mixin);
		markChanged(node, null);
	}

	public long getModificationTime(Object item) throws StorageException {
		Node node = (Node) item;
		try {
			// Reads counter slot 0 of the node's sync metadata. Missing metadata is treated as
			// corruption, not as a missing path.
			return SyncMetadata.getCounter(node, 0);
		} catch (PathNotFoundException e) {
			throw new WrappedCorruptionException(e);
		}
	}

	public void rollback() throws StorageException {
		if (readOnly)
			throw new IllegalStateException();
		// The list is cleared before revert, then two notifications follow: rolled back, then
		// structure changed.
		changedItems.clear();
		manager.revert();
		dirty = false;
		database.notifyTransactionRolledBack();
		database.notifyStructureChanged(tag);
	}

	public UniqueID getUniqueID(Object item)
			throws com.fensalix.db.exceptions.UnsupportedOperationException, StorageException {
		return ((Node) item).getUuid();
	}

	public int getIndexOf(Object parent, Object child) throws StorageException {
		return ((Node) parent).indexOfChild((Node) child);
	}

	public static boolean isDisposed(Object node) {
		if (node == null)
			throw new IllegalArgumentException();
		// Reports whether the storage layer has removed the node; null is rejected.
		return ((Node) node).isRemoved();
	}

	public void deleteItem(Object item) throws DataException {
		// The initializer can veto the deletion, which then throws before any node is touched.
		if (!initializer.canDeleteItem(this, item))
			throw new IllegalArgumentException();
		deleteItemRecursive(item);
		flushIfIdle();
	}

	public void annihilateItem(Object item) throws StorageException {
		// Unlike deleteItem, this skips the initializer check, removes the node directly and
		// leaves changedItems untouched.
		if (item == manager.dataNode)
			throw new IllegalArgumentException(
					"Attempt to delete the root item");
		try {
			((Node) item).remove();
		} catch (com.fensalix.db.exceptions.UnsupportedOperationException e) {
			throw new IllegalArgumentException();
		}
		dirty = true;
		flushIfIdle();
	}

	public Object copyItem(Object parent, Object target) throws DataException {
		// addItem runs initNewItem first, so a copied property with the same name overwrites what
		// the initializer set.
		Object result = addItem(parent, getPrimaryType(target));
		for (String mixin : getMixins(target))
			addMixin(result, mixin);
		for (PropertyCursor propertyIterator = ((Node) target).getProperties(); propertyIterator
				.hasNext();) {
			Property p = propertyIterator.next();
			String name = p.getName();
			if (isReservedProperty(name))
				continue;
			// Properties the initializer excludes are not copied.
			if (!initializer.shouldCopyPropertyWithName(name))
				continue;
			int type = p.getType();
			// Only single-valued properties can be copied; a multi-valued one aborts the copy
			// partway.
			if (p.isMultiValued())
				throw new IllegalStateException();
			// Each supported type code maps to the setter that matches the getter used. Any other
			// code throws, which leaves a partly filled copy behind.
			switch (type) {
			case 5:
				setPropertyAsDate(result, name, p.getCalendar());
				break;
			case 6:
				setPropertyAsBoolean(result, name, p.getBoolean());
				break;
			case 1:
				setPropertyAsString(result, name, p.getString());
				break;
			case 3:
				setPropertyAsLong(result, name, p.getLong());
				break;
			case 9:
				setPropertyAsUniqueID(result, name, p.getUniqueId());
				break;
			default:
				throw new IllegalStateException();
			}
		}
		return result;
	}

	public void compareItems(Object a, Transaction aTransaction, Object b)
			throws PathNotFoundException, StorageException {
		try {
			// Checks run in order: name, property count, then each property's equals. Properties
			// of b are read from the node directly, not through aTransaction.
			if (!getName(a).equals(aTransaction.getName(b)))
				throw new IllegalStateException("Item name differ:"
						+ getName(a) + " and " + aTransaction.getName(b));
			List<String> aProperties = getProperyNames(a);
			List<String> bProperties = aTransaction.getProperyNames(b);
			if (aProperties.size() != bProperties.size())
				throw new IllegalStateException("Property count differ:"
						+ aProperties.size() + " and " + bProperties.size());

			for (String key : aProperties) {
				Property propertyA = ((Node) a).getProperty(key);
				Property propertyB = ((Node) b).getProperty(key);
				if (!propertyA.equals(propertyB))
					throw new IllegalStateException(
							"Properties differ:" + propertyA + " and "
									+ propertyB);
			}
		} catch (IllegalStateException e) {
			// Every mismatch is rethrown with both items and the specific reason.
			throw new IllegalStateException("Items differ:\r\n" + a + "\r\n"
					+ b + "\r\nBecause:\r\n" + e.getMessage());
		}
	}

	public Object getItemByUUIDRecursive(Object item, UniqueID uuid)
			throws DataException {
		// Searches depth-first, checking the node itself before any child, and returns the first
		// match or null.
		if (getUniqueID(item).equals(uuid))
			return item;
		for (ItemIterator i = getItems(item); i.hasNext();) {
			Object result = getItemByUUIDRecursive(i.nextItem(), uuid);
			if (result != null)
				return result;
		}
		return null;
	}

	public Object getItemByUUID(Object parent, UniqueID uuid)
			throws DataException {
		// Unlike the recursive variant, this checks only direct children.
		for (ItemIterator i = getItems(parent); i.hasNext();) {
			Object child = i.nextItem();
			if (getUniqueID(child).equals(uuid))
				return child;
		}
		return null;
	}

	public Object copyItemDeep(Object parent, Object item) throws DataException {
		// Copies the node shallowly, then recurses into each child under the new copy.
		Object result = copyItem(parent, item);
		for (ItemIterator i = getItems(item); i.hasNext();) {
			copyItemDeep(result, i.nextItem());
		}
		return result;
	}
	
	public boolean isNew(Object item) throws StorageException {
		return ((Node)item).isNew();
	}

	private void deleteItemRecursive(Object item) throws StorageException {
		if (item == manager.dataNode)
			throw new IllegalArgumentException(
					"Attempt to delete the root item");
		Node node = (Node) item;
		// Children are fetched again after each deletion, so the loop always takes the first
		// remaining child and stops once none are left.
		for (NodeIterator children = node.getChildren(); children.hasNext(); children = node
				.getChildren())
			deleteItemRecursive(children.nextNode());
		removeItem(node);
		// Drops the node from changedItems so that commit does not process it.
		changedItems.remove(node);
		dirty = true;
	}

	public int getKnownReplicaCount() throws StorageException {
		// The count equals the number of entries in the version vector.
		return manager.readVersionVector().size();
	}

	public long getDatabaseCreationTime() throws PathNotFoundException,
			StorageException {
		// Uses the same counter slot as getModificationTime, read from the root node.
		return SyncMetadata.getCounter(manager.dataNode, 0);
	}

	public int getItemCountEstimate() throws StorageException {
		return manager.getItemCount();
	}

	public int getPropertyType(Object item, String path)
			throws StorageException {
		if (isReservedProperty(path))
			throw new IllegalArgumentException();
		Property p = ((Node)item).findProperty(path);
		// A missing property has the undefined type 0.
		return p == null ? 0 : p.getType();
	}

	public List<Object> getItemsWithChangedProperties() {
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<Object>(changedItems);
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}

}
