/*
 * Represents one node of a tree kept by a DatabaseSession: its name, a name-to-Property map, its
 * parent's id and the ordered ids of its children. Related nodes are not held directly but
 * resolved by id through nodeStore.getItem, and changes call markModified so the session schedules
 * the node for saving. Moves (append, prepend, reorder) first reject cycles, then unlink the child
 * from its old parent, reset its parent id and insert its id here. Mixins and the uuid are plain
 * properties. write and read fix the record layout, and read raises loading so rebuilding the node
 * does not schedule a save.
 */
package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.InvalidItemStateException;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.NoSuchTypeException;
import com.fensalix.db.exceptions.PathNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.StorageIOException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Node implements Item {

	private static final String DEFAULT_PRIMARY_TYPE = "nt:unstructured";

	/**
	 * Name of property which holds the NODE_UUID
	 */
	public static final String JCR_UUID = "jcr:uuid";

	/**
	 * Name of property which holds the primary node type
	 */
	public static final String JCR_PRIMARY_TYPE = "jcr:primaryType";

	/**
	 * Name of property which holds the mixin node types
	 */
	static final String JCR_MIXIN_TYPES = "jcr:mixinTypes";

	/**
	 * Name of mixin type which indicates a node is referenceable.
	 */
	public static final String MIX_REFERENCEABLE = "mix:referenceable";

	/**
	 * Session that caches nodes by id, resolves ids to nodes and records which nodes to save or
	 * delete.
	 */
	DatabaseSession nodeStore;
	String name;

	/**
	 * Properties by name; as a HashMap, write emits them in map order rather than insertion order.
	 */
	Map properties = new HashMap();
	/**
	 * Null only for the root; getParent then throws ItemNotFoundException, which the move methods
	 * and remove treat as meaning the root.
	 */
	NodeId parentId;
	/**
	 * Ordered child ids; this order is what getChildAt, indexOfChild and write use.
	 */
	List childIds = new ArrayList();

	/**
	 * True while read rebuilds the node, so markModified does not schedule a save for data just
	 * loaded.
	 */
	boolean loading;

	NodeId nodeId;

	/**
	 * Set only by dispose and checked by checkNotRemoved.
	 */
	boolean removed;

	void dispose() {
		// we mark all of the properties on this node as invalid because the
		// object we have pointers to can
		// change unexpectedly if the node is reloaded from disk

		if (properties != null) {
			Iterator i = properties.values().iterator();
			while (i.hasNext()) {
				Property p = (Property) i.next();
				p.invalidate();
			}
		}

		// With fields cleared and removed set, public methods that call checkNotRemoved fail with
		// InvalidItemStateException instead of touching stale state.
		nodeStore = null;
		name = null;
		properties = null;
		parentId = null;
		childIds = null;
		nodeId = null;

		removed = true;
	}

	/**
	 * A brand-new node gets a negative id from NodeId.createNew, so isNew reports true for it.
	 */
	private Node(String name, NodeId parentId, DatabaseSession nodeStore) {
		this(nodeStore);
		this.name = name;
		this.parentId = parentId;
		this.nodeId = NodeId.createNew();
	}

	private Node(DatabaseSession nodeStore) {
		this.nodeStore = nodeStore;
	}

	/**
	 * Builds a node for an existing id with an empty name and registers it in the session cache;
	 * its properties and links are still unset.
	 */
	static Node createWithId(NodeId nodeId, DatabaseSession nodeStore) {
		Node n = new Node(nodeStore);
		n.nodeId = nodeId;
		n.name = "";
		nodeStore.cacheItem(n.nodeId, n);
		return n;
	}

	/**
	 * Registers the new node in the session cache; adding its id to the parent's child list is
	 * left to the caller, as addNode does.
	 */
	static Node createNamed(String name, NodeId parentId,
			DatabaseSession nodeStore) {
		Node n = new Node(name, parentId, nodeStore);
		nodeStore.cacheItem(n.nodeId, n);
		return n;
	}

	/**
	 * The parent id is part of the child's own record, so the child itself is marked modified.
	 */
	void setParentId(NodeId parentId) {
		this.parentId = parentId;
		markModified();
	}

	/**
	 * Appends a child node onto this node. If child is already a child of this
	 * node, the child is moved to the last place in the list of children.
	 * 
	 * @param child
	 * @throws UnsupportedOperationException
	 *           if child is this node or is an ancestor of this node.
	 * @throws StorageException
	 */
	public void appendChild(Node child)
			throws com.fensalix.db.exceptions.UnsupportedOperationException,
			StorageException {

		checkNotRemoved();

		if (child == null) {
			throw new IllegalArgumentException();
		}

		// Checked before any list is changed, so a rejected move leaves both nodes untouched.
		checkMovable(child);

		NodeId childId = child.nodeId;

		// Already a child: the id is taken out and re-added at the end, e.g. [A, B, C] appending A
		// gives [B, C, A].
		if (childIds.contains(childId)) {
			// move to last place within this node's children
			childIds.remove(childId);
		} else {
			Node oldParent;
			try {
				// getParent throws ItemNotFoundException only when parentId is null, so this
				// branch means the child is the root.
				oldParent = child.getParent();
			} catch (ItemNotFoundException e) {
				throw new com.fensalix.db.exceptions.UnsupportedOperationException(
						"Cannot move the root node");
			}
			try {
				// If the old parent does not list the child, the tree is inconsistent and the move
				// fails as a dangling node.
				oldParent.removeChildId(childId);
			} catch (ItemNotFoundException e) {
				throw new DanglingNodeException(e);
			}
			// The old parent was marked by removeChildId, the child is marked here, and this node
			// is marked after the id is added.
			child.setParentId(this.nodeId);
		}

		childIds.add(childId);
		markModified();

	}

	/**
	 * Prepends a child onto this node. If child is already a child of this node,
	 * the child is moved to the first place in the list of children.
	 * 
	 * @param child
	 * @throws UnsupportedOperationException
	 *           if child is this node or is an ancestor of this node.
	 * @throws StorageException
	 */
	public void prependChild(Node child)
			throws com.fensalix.db.exceptions.UnsupportedOperationException,
			StorageException {

		// Same steps as appendChild except the id is inserted at index 0, e.g. [A, B, C]
		// prepending C gives [C, A, B].
		checkNotRemoved();
		checkMovable(child);

		NodeId childId = child.nodeId;

		if (childIds.contains(childId)) {
			// move to first place within this node's children
			childIds.remove(childId);
		} else {
			Node oldParent;
			try {
				oldParent = child.getParent();
			} catch (ItemNotFoundException e) {
				throw new com.fensalix.db.exceptions.UnsupportedOperationException(
						"Cannot move the root node");
			}
			try {
				oldParent.removeChildId(childId);
			} catch (ItemNotFoundException e) {
				throw new DanglingNodeException(e);
			}
			child.setParentId(this.nodeId);
		}

		childIds.add(0, childId);
		markModified();

	}

	/**
	 * Returns true if the specified node is an ancestor of this node.
	 */
	private boolean hasAncestor(Node child) throws StorageException {

		// Walks upward from this node's parent comparing by reference; reaching the root ends the
		// walk with false. E.g. for R > A > B, B.hasAncestor(R) visits A then R and returns true,
		// while A.hasAncestor(B) visits R and returns false.
		try {
			Node n = getParent();

			while (n != child) {
				n = n.getParent();
			}
		} catch (ItemNotFoundException e) {
			return false;
		}

		return true;
	}

	/**
	 * Checks that the specified node can be moved underneath this node. Throws an
	 * exception if child is this or a predecessor of this node.
	 */
	private void checkMovable(Node child)
			throws com.fensalix.db.exceptions.UnsupportedOperationException,
			StorageException {
		// Rejects making a node its own child or moving an ancestor beneath its own descendant,
		// either of which would form a cycle.
		if (child == this || hasAncestor(child)) {
			throw new com.fensalix.db.exceptions.UnsupportedOperationException();
		}
	}

	/**
	 * Reorders a child of this node so that it is before or after another child
	 * of this node.
	 * 
	 * @param child
	 *          - the node to move (cannot be ancestor of this node)
	 * @param reference
	 *          - the reference node (must be a child of this node)
	 * @param before
	 *          - true to insert before reference, false to insert after
	 *          reference
	 * @throws StorageException
	 */
	public void reorderChild(Node child, Node reference, boolean before)
			throws com.fensalix.db.exceptions.UnsupportedOperationException,
			StorageException {

		checkNotRemoved();

		if (child == null || reference == null) {
			throw new IllegalArgumentException();
		}

		checkMovable(child);

		// Reordering a child relative to itself changes nothing, though only after the movability
		// check has passed.
		if (child == reference) {
			return;
		}

		NodeId childId = child.nodeId;

		// As in appendChild, a current child is taken out of the list and any other node is moved
		// here from its old parent.
		if (childIds.contains(childId)) {
			childIds.remove(childId);
		} else {
			Node oldParent;
			try {
				oldParent = child.getParent();
			} catch (ItemNotFoundException e) {
				throw new com.fensalix.db.exceptions.UnsupportedOperationException(
						"Cannot move the root node");
			}

			try {
				oldParent.removeChildId(childId);
			} catch (ItemNotFoundException e) {
				throw new DanglingNodeException(e);
			}

			child.setParentId(this.nodeId);
		}

		// The reference index is read after the child's id is removed. E.g. [A, B, C] with C
		// before A: removal gives [A, B], A is at 0, result [C, A, B]; with A after C: [B, C], C
		// is at 1, inserting at 2 gives [B, C, A].
		int referenceIndex = childIds.indexOf(reference.nodeId);

		if (before) {
			childIds.add(referenceIndex, childId);
		} else {
			childIds.add(referenceIndex + 1, childId);
		}

		markModified();

	}

	/**
	 * Return the index of the given child.
	 * 
	 * @return the index of the child
	 * @throws StorageException
	 */
	public int indexOfChild(Node child) throws StorageException {
		checkNotRemoved();
		// Returns -1 when the node is not a child, as List.indexOf does.
		return childIds.indexOf(child.nodeId);
	}

	public Node addNode(String relPath) throws StorageException {

		checkNotRemoved();

		// The new node is created with this node as parent and its id appended, so it becomes the
		// last child.
		Node n = Node.createNamed(relPath, this.nodeId, nodeStore);
		childIds.add(n.nodeId);
		try {
			// Every node added here gets the default primary type; a ValueFormatException is
			// treated as impossible and becomes an AssertionError.
			n.setProperty(JCR_PRIMARY_TYPE, DEFAULT_PRIMARY_TYPE, 7);
		} catch (ValueFormatException e) {
			throw new AssertionError(e);
		}

		// Both the new node and this node, whose child list changed, are scheduled for saving.
		n.markModified();

		markModified();

		return n;
	}

	void removeChildId(NodeId childId) throws ItemNotFoundException {
		// List.remove reports whether the id was present; the callers here turn the resulting
		// ItemNotFoundException into DanglingNodeException.
		if (!childIds.remove(childId)) {
			throw new ItemNotFoundException();
		}
		markModified();
	}

	public Node addNode(String relPath, String primaryType)
			throws StorageException {

		checkNotRemoved();

		// Created with the default type first, then its jcr:primaryType property is overwritten
		// with the requested type.
		Node n = addNode(relPath);
		Property p = n.getOrCreateProperty(JCR_PRIMARY_TYPE);
		try {
			p.setStringOfType(primaryType, 7);
		} catch (ValueFormatException e) {
			throw new AssertionError("Cannot set primary node type");
		}

		return n;

	}

	public NodeIterator getChildren() throws StorageException {
		checkNotRemoved();
		// Iterates the live child list, so nextNodeRemovingMissing on this iterator edits
		// childIds; the reported size is fixed here.
		return new NodeIterator(this, childIds.iterator(), childIds.size());
	}

	public int getChildCount() throws StorageException {
		checkNotRemoved();
		return childIds.size();
	}

	public NodeIterator findNodesByProperty(boolean deepSearch,
			String propertyName, UniqueID value) throws StorageException {

		checkNotRemoved();

		// Ids are gathered in preorder: this node first, then each child's subtree in child order.
		List nodeIds = new ArrayList();
		collectMatches(nodeIds, deepSearch, propertyName, value);
		return new NodeIterator(this, nodeIds.iterator(), nodeIds.size());
	}

	public void collectNodesById(Node nodes[], List<UniqueID> uuids)
			throws StorageException {

		checkNotRemoved();

		// An empty list ends the call at once, before any subtree is visited.
		if (uuids.size() == 0) {
			return;
		}

		// nodes[i] receives the node whose uuid equals uuids.get(i); nodes must be at least as
		// long as uuids, and slots with no match are left unchanged. E.g. uuids [u1, u2] and this
		// node holding u2 set nodes[1] to this.
		Property p = (Property) properties.get(JCR_UUID);

		if (p != null) {
			int i = uuids.indexOf(p.getUniqueId());
			if (i > -1) {
				nodes[i] = this;
			}
		}

		// The whole subtree is visited even after every uuid has been found.
		int childCount = childIds.size();
		for (int c = 0; c < childCount; c++) {
			try {
				((Node) nodeStore.getItem((NodeId) childIds.get(c)))
						.collectNodesById(nodes, uuids);
			} catch (ItemNotFoundException e) {
				throw new DanglingNodeException(e);
			}
		}

	}

	private void collectMatches(List nodeIds, boolean deepSearch,
			String propertyName, UniqueID value) throws StorageException {

		Property p = (Property) properties.get(propertyName);

		// value is dereferenced, so it must not be null.
		if (p != null && value.equals(p.getUniqueId())) {
			nodeIds.add(nodeId);
		}

		// Without deepSearch only this node itself is tested.
		if (deepSearch) {
			NodeIterator i = getChildren();
			while (i.hasNext()) {
				Node child = i.nextNode();
				child.collectMatches(nodeIds, deepSearch, propertyName, value);
			}
		}
	}

	public String dumpTree() throws StorageException {
		checkNotRemoved();
		StringBuffer b = new StringBuffer();
		appendTree(b, 0);
		return b.toString();
	}

	private void appendTree(StringBuffer b, int depth) throws StorageException {
		// One space of indent per depth level and a CRLF after each line, e.g. a grandchild of the
		// starting node is indented two spaces.
		for (int c = 0; c < depth; c++) {
			b.append(" ");
		}

		b.append(this.toString());
		b.append("\r\n");

		NodeIterator i = getChildren();
		while (i.hasNext()) {
			Node n = i.nextNode();
			n.appendTree(b, depth + 1);
		}

	}

	public Node getChild(String relPath) throws PathNotFoundException,
			StorageException {

		checkNotRemoved();

		// A linear scan that resolves each child in turn; with duplicate names the first in child
		// order wins.
		for (Iterator i = childIds.iterator(); i.hasNext();) {
			NodeId id = (NodeId) i.next();
			Node c;
			try {
				c = nodeStore.getItem(id);
			} catch (ItemNotFoundException e) {
				throw new DanglingNodeException(e);
			}

			if (c.name.equals(relPath)) {
				return c;
			}
		}

		throw new PathNotFoundException(relPath);

	}

	public Node getChildAt(int i) throws ItemNotFoundException, StorageException {

		checkNotRemoved();

		// An index past the last child gives ItemNotFoundException; a listed id with no stored
		// node gives DanglingNodeException.
		if (i >= childIds.size())
			throw new ItemNotFoundException();

		NodeId id = (NodeId) childIds.get(i);
		try {
			return nodeStore.getItem(id);
		} catch (ItemNotFoundException e) {
			throw new DanglingNodeException(e);
		}
	}

	// ------------------------------------------------------------------------
	// Properties Management
	// ------------------------------------------------------------------------

	void removeProperty(Property p) throws StorageException {
		properties.remove(p.getName());
		markModified();
	}

	void removeNamedProperty(String name) throws StorageException {
		// Does nothing when no property has that name; otherwise the property's own remove is
		// used.
		Property p = (Property) properties.get(name);
		if (p != null)
			p.remove();
	}

	void addProperty(Property p) throws StorageException {
		// put replaces any property already stored under the same name.
		properties.put(p.getName(), p);
		markModified();
	}

	void markModified() {
		// Suppressed while loading so that read does not schedule the node it is filling.
		if (!loading) {
			nodeStore.markItemForSave(this);
		}
	}

	/**
	 * Leaves id, name and parent unset and, unlike createWithId and createNamed, does not register
	 * the node in the session cache.
	 */
	static Node create(DatabaseSession nodeStore) {
		return new Node(nodeStore);
	}

	public PropertyCursor getProperties() throws StorageException {

		checkNotRemoved();

		// The cursor is given the map's values view, not a copy made here.
		Collection values = properties.values();
		return new PropertyCursor(values);
	}

	public Property getProperty(String persistentPathName)
			throws PathNotFoundException, StorageException {

		checkNotRemoved();

		Property p = (Property) properties.get(persistentPathName);
		if (p == null) {
			throw new PathNotFoundException(persistentPathName);
		}

		return p;
	}

	public Property findProperty(String persistentPathName)
			throws StorageException {
		checkNotRemoved();
		return (Property) properties.get(persistentPathName);
	}

	public Property setProperty(String persistentPathName, byte[] value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();

		Property p = getOrCreateProperty(persistentPathName);

		p.setBytes(value);
		return p;

	}

	public Property setProperty(String persistentPathName, String value,
			int type) throws ValueFormatException, StorageException {

		checkNotRemoved();

		// A null value removes any existing property and returns null; the Calendar and UniqueID
		// overloads behave the same way.
		if (value == null) {
			Property old = (Property) properties.get(persistentPathName);
			if (old != null) {
				old.remove();
			}
			return null;
		}

		Property p = getOrCreateProperty(persistentPathName);

		p.setStringOfType(value, type);
		return p;

	}

	public Property setProperty(String persistentPathName, String value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();
		return setProperty(persistentPathName, value, 1);
	}

	public Property setProperty(String persistentPathName, long value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();
		Property p = getOrCreateProperty(persistentPathName);

		p.setLong(value);
		return p;

	}

	public Property setProperty(String persistentPathName, double value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();
		Property p = getOrCreateProperty(persistentPathName);

		p.setDouble(value);
		return p;

	}

	public Property setProperty(String persistentPathName, boolean value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();
		Property p = getOrCreateProperty(persistentPathName);

		p.setBoolean(value);
		return p;

	}

	public Property setProperty(String persistentPathName, Calendar value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();

		if (value == null) {
			Property old = (Property) properties.get(persistentPathName);
			if (old != null) {
				old.remove();
			}
			return null;
		}

		Property p = getOrCreateProperty(persistentPathName);

		p.setCalendar(value);
		return p;

	}

	public Property setProperty(String persistentPathName, Node value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();

		Property p = getOrCreateProperty(persistentPathName);

		p.setReference(value);
		return p;

	}

	public Property setProperty(String persistentPathName, UniqueID value)
			throws ValueFormatException, StorageException {

		checkNotRemoved();

		if (value == null) {
			Property old = (Property) properties.get(persistentPathName);
			if (old != null) {
				old.remove();
			}
			return null;
		}

		Property p = getOrCreateProperty(persistentPathName);

		p.setUniqueId(value);
		return p;

	}

	public Property setProperty(String persistentPathName, Object values[],
			int type) throws ValueFormatException, StorageException {

		checkNotRemoved();

		Property p = (Property) properties.get(persistentPathName);
		// A null or empty array removes the property and returns null, as the single-value
		// overloads do for null.
		if (values == null || values.length == 0) {
			if (p != null) {
				p.remove();
			}
			return null;
		}

		// A new property takes the values and type at construction; an existing one has both
		// replaced.
		if (p == null) {
			p = new Property(persistentPathName, type, values, this);
			addProperty(p);
		} else {
			p.setValues(values, type);
		}

		return p;
	}

	Property getOrCreateProperty(String persistentPathName)
			throws StorageException {

		Property p = (Property) properties.get(persistentPathName);

		// The property is added before it holds a value, so the node is marked modified even if
		// the caller's following set fails.
		if (p == null) {
			p = new Property(persistentPathName, this);
			addProperty(p);
		}
		return p;
	}

	public String getUuidString()
			throws com.fensalix.db.exceptions.UnsupportedOperationException,
			StorageException {
		checkNotRemoved();
		return getUuid().toString();
	}

	public NodeType getPrimaryNodeType() throws StorageException {
		checkNotRemoved();

		try {
			// A missing or wrongly typed jcr:primaryType is reported as MalformedPropertyException
			// rather than a path error, since addNode gives every node it creates one.
			Property p = getProperty(JCR_PRIMARY_TYPE);
			return new NodeType(p.getString());
		} catch (ValueFormatException e) {
			throw new MalformedPropertyException(e);
		} catch (PathNotFoundException e) {
			throw new MalformedPropertyException(e);
		}
	}

	public void setUuid(UniqueID nodeKey) throws StorageException {

		checkNotRemoved();

		// Replaces any existing jcr:uuid property and leaves the mixin list untouched.
		Property p = new Property(JCR_UUID, 9, nodeKey, this);
		addProperty(p);
	}

	public void addMixin(String mixinName) throws StorageException {

		checkNotRemoved();

		// Only a first-time mix:referenceable triggers ensureUuid, which keeps any uuid already
		// present.
		if (MIX_REFERENCEABLE.equals(mixinName) && !hasMixin(mixinName)) {
			ensureUuid();
		}

		updateMixinTypes(mixinName);
	}

	void updateMixinTypes(String mixinName) throws StorageException {

		// The mixin list is created on first use; otherwise the name is appended only if absent,
		// so repeated adds leave one entry.
		Property mixinProperty = (Property) properties.get(JCR_MIXIN_TYPES);

		try {
			if (mixinProperty == null) {
				addProperty(new Property(JCR_MIXIN_TYPES, 7,
						new Object[] { mixinName }, this));
			} else {
				Object array[] = mixinProperty.getValues();
				List mixinList = new ArrayList(Arrays.asList(array));
				if (!mixinList.contains(mixinName)) {
					mixinList.add(mixinName);
				}
				mixinProperty.setValues(mixinList.toArray(), 7);
			}
		} catch (ValueFormatException e) {
			throw new MalformedPropertyException(e);
		}

	}

	public void removeMixin(String mixinName) throws NoSuchTypeException,
			StorageException {

		checkNotRemoved();

		try {
			// A node with no mixin property cannot have the mixin, giving NoSuchTypeException; a
			// name not in the list leaves it unchanged, yet the list is still written back.
			Property p = getProperty(JCR_MIXIN_TYPES);
			try {
				Object[] array = p.getValues();
				List a = new ArrayList(Arrays.asList(array));
				a.remove(mixinName);
				p.setValues(a.toArray(), 7);

				// remove NODE_UUID if mix:referenceable is removed
				if (MIX_REFERENCEABLE.equals(mixinName)) {
					// Dropping mix:referenceable also drops the jcr:uuid property.
					removeUuid();
				}

			} catch (ValueFormatException e) {
				throw new Error("Cannot remove mixin type", e);
			}
		} catch (PathNotFoundException e) {
			throw new NoSuchTypeException(mixinName);
		}

	}

	private void ensureUuid() throws StorageException {
		if (findProperty(JCR_UUID) == null) {
			UniqueID uuid = UniqueID.createNewUUID();
			addProperty(new Property(JCR_UUID, 9, uuid, this));
		}
	}

	private void removeUuid() throws StorageException {
		removeNamedProperty(JCR_UUID);
	}

	public boolean hasMixin(String mixinName) throws StorageException {
		checkNotRemoved();
		Object array[];
		try {
			// No mixin property means no mixins: false here, and an empty array in getMixinTypes.
			array = getProperty(JCR_MIXIN_TYPES).getValues();
		} catch (PathNotFoundException e) {
			return false;
		} catch (ValueFormatException e) {
			throw new MalformedPropertyException(e);
		}

		List l = Arrays.asList(array);
		if (l.indexOf(mixinName) > -1) {
			return true;
		}

		return false;
	}

	public NodeType[] getMixinTypes() throws StorageException {

		checkNotRemoved();

		Object mixinNames[];

		try {
			mixinNames = getProperty(JCR_MIXIN_TYPES).getValues();
		} catch (PathNotFoundException e) {
			return new NodeType[0];
		} catch (ValueFormatException e) {
			throw new MalformedPropertyException(e);
		}

		NodeType mixinTypes[] = new NodeType[mixinNames.length];

		for (int c = 0; c < mixinNames.length; c++) {
			mixinTypes[c] = new NodeType((String) mixinNames[c]);
		}

		return mixinTypes;
	}

	public UniqueID getUuid()
			throws com.fensalix.db.exceptions.UnsupportedOperationException,
			StorageException {
		checkNotRemoved();
		try {
			// A node without jcr:uuid is not referenceable, which is reported as
			// UnsupportedOperationException.
			return getProperty(JCR_UUID).getUniqueId();
		} catch (PathNotFoundException e) {
			throw new com.fensalix.db.exceptions.UnsupportedOperationException(
					"node is not refereneable");
		}
	}

	/**
	 * Writes every loaded binary value of this node to the store, so that the node record keeps
	 * each blob's record id. Multi-valued properties hold an Object array of BinaryValue.
	 */
	void releaseBinaries() throws StorageException {

		PropertyCursor i = getProperties();

		while (i.hasNext()) {
			Property p = i.next();

			// type 2 holds binary values
			if (p.getType() == 2) {

				if (p.multiValued) {
					Object array[] = (Object[]) p.value;
					for (int c = 0; c < array.length; c++) {

						BinaryValue b = (BinaryValue) array[c];
						nodeStore.store.storeBlob(b);
					}
				} else {
					// A single-valued binary property holds one BinaryValue directly.
					BinaryValue value = (BinaryValue) p.value;
					nodeStore.store.storeBlob(value);
				}

			}

		}
	}

	void write(DataOutputStream out) throws StorageException {

		try {

			// Record layout: UTF name, int property count, each property, int parent id with 0 for
			// none, int child count, then each child id; read consumes the same order.
			out.writeUTF(name);

			PropertyCursor cursor = getProperties();

			int count = cursor.size();
			out.writeInt(count);

			while (cursor.hasNext()) {
				Property p = cursor.next();
				p.writeTo(out);
			}

			// getValue throws an Error for negative ids, so the parent and child ids must already
			// have stored values when writing.
			if (parentId == null) {
				out.writeInt(0);
			} else {
				out.writeInt(parentId.getValue());
			}

			count = childIds.size();
			out.writeInt(count);

			for (int c = 0; c < count; c++) {
				NodeId childId = (NodeId) childIds.get(c);
				out.writeInt(childId.getValue());
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}

	}

	void read(DataInputStream in) throws StorageException {

		// Set first and cleared in finally, so the addProperty calls below never schedule a save,
		// even when reading fails.
		loading = true;

		try {

			name = in.readUTF();

			// Existing properties and children are cleared so that reading fully replaces the
			// node's state.
			properties.clear();

			int count = in.readInt();

			for (int c = 0; c < count; c++) {
				Property p = new Property(this);
				p.readFrom(in);
				addProperty(p);
			}

			int id = in.readInt();
			// 0 stands for no parent, matching write.
			if (id == 0) {
				parentId = null;
			} else {
				parentId = nodeStore.getOrCreateKey(id);
			}

			childIds.clear();

			count = in.readInt();
			for (int c = 0; c < count; c++) {

				int childId = in.readInt();
				NodeId child = nodeStore.getOrCreateKey(childId);
				childIds.add(child);
			}

		} catch (OutOfMemoryError e) {
			// Running out of memory, a truncated stream and invalid UTF are all reported as
			// checksum corruption; other IO errors as StorageIOException.
			throw new ChecksumCorruptionException(e);
		} catch (EOFException e) {
			throw new ChecksumCorruptionException(e);
		} catch (UTFDataFormatException e) {
			throw new ChecksumCorruptionException(e);
		} catch (IOException e) {
			throw new StorageIOException(e);
		} finally {
			loading = false;
		}

	}

	@Override
	public String toString() {

		String uuidStr;
		try {
			// toString does not throw: uuid and property errors are turned into text, e.g. a node
			// without a uuid shows [NO NODE_UUID].
			uuidStr = getUuidString();
		} catch (com.fensalix.db.exceptions.UnsupportedOperationException e) {
			uuidStr = "[NO NODE_UUID]";
		} catch (StorageException e) {
			uuidStr = e.toString();
		}

		StringBuffer b = new StringBuffer();
		b.append("Name: ");
		b.append(name);
		b.append(" NODE_UUID: ");
		b.append(uuidStr);
		b.append(" Properties: ");
		try {
			PropertyCursor i = getProperties();
			while (i.hasNext()) {
				Property p = i.next();
				b.append("(");
				b.append(p.toString());
				b.append(")");
			}
		} catch (StorageException e) {
			return e.toString();
		}
		return b.toString();
	}

	// ------------------------------------------------------------------------
	// Item Interface Methods
	// ------------------------------------------------------------------------

	/**
	 * Returns the name of this node.
	 */
	public String getName() throws StorageException {
		checkNotRemoved();
		return name;
	}

	/**
	 * Sets the name of this node.
	 */
	public void setName(String name) throws StorageException {
		checkNotRemoved();
		this.name = name;
		markModified();
	}

	/**
	 * Returns the parent node of this item.
	 * 
	 * @throws ItemNotFoundException
	 * @throws StorageException
	 */
	public Node getParent() throws StorageException, ItemNotFoundException {

		checkNotRemoved();

		if (parentId == null)
			throw new ItemNotFoundException();

		try {
			return nodeStore.getItem(parentId);
		} catch (ItemNotFoundException e) {
			throw new DanglingNodeException(e);
		}

	}

	/**
	 * Deletes this item. For nodes, this includes deleting any children.
	 */
	public void remove() throws StorageException,
			com.fensalix.db.exceptions.UnsupportedOperationException {

		checkNotRemoved();

		// The root is refused before any child is touched.
		Node parent;
		try {
			parent = getParent();
		} catch (ItemNotFoundException e) {
			throw new com.fensalix.db.exceptions.UnsupportedOperationException(
					"Cannot remove the root");
		}

		// Children are copied out first because each child's remove calls removeChildId on this
		// node, changing childIds during the walk.
		List childNodes = new ArrayList(childIds.size());

		NodeIterator i = getChildren();

		while (i.hasNext()) {
			childNodes.add(i.nextNode());
		}

		// Removal is depth-first, so every descendant is unlinked and scheduled for deletion
		// before this node.
		for (int c = 0; c < childNodes.size(); c++) {
			((Node) childNodes.get(c)).remove();
		}

		try {
			// This node leaves its parent's child list before it is scheduled for deletion.
			parent.removeChildId(nodeId);
		} catch (ItemNotFoundException e) {
			throw new DanglingNodeException(e);
		}

		nodeStore.markItemForDeletion(this);

	}

	public boolean isRemoved() {
		return removed;
	}

	/**
	 * Returns true if this node has not been persisted to the data store.
	 * 
	 * @throws StorageException
	 */
	public boolean isNew() throws StorageException {
		checkNotRemoved();
		// New means the id is still negative, as handed out by NodeId.createNew.
		return nodeId.isNew();
	}

	private void checkNotRemoved() throws InvalidItemStateException {
		if (removed) {
			throw new InvalidItemStateException();
		}
	}

}
