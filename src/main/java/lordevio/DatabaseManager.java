package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.DataException;
import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.ItemException;
import com.fensalix.db.exceptions.PathNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.util.List;

/**
 * Owns the fixed node layout of a store: the sys node holding the replica node and its ghosts
 * child, plus the data node. Node handles are null until open, upgrade or reload succeeds.
 */
public class DatabaseManager {

    // old format was 1, new is 2
    private static final long FORMAT_VERSION = 2;

    public static final String MIXIN_REFERENCEABLE = "mix:referenceable";
    public static final String NAMESPACE_PREFIX = "jlc:";

    static final String GHOST_TYPE = "jlc:gh";

    private static final String UID_COUNTER = NAMESPACE_PREFIX + "uc";

    private static final String VERSION_NODE = NAMESPACE_PREFIX + "version";

    private static final String DATA_NODE = NAMESPACE_PREFIX + "data";

    // replica node - below the sys node
    private static final String REPLICA_NODE = NAMESPACE_PREFIX + "replica";

    // node for any placeholder items
    private static final String GHOSTS_NODE = NAMESPACE_PREFIX + "ghosts";

    // system configuration node
    private static final String SYS_NODE = NAMESPACE_PREFIX + "sys";

    static final UniqueID DATA_ID;
    static final UniqueID GHOSTS_ID;
    static final UniqueID NULL_ID;

    public Node sysNode;
    public Node dataNode;
    public Node ghostsNode;
    Node replicaNode;

    DatabaseSession storage;

    static {
        try {
            DATA_ID = UniqueID.createFromUUIDString("a90d3c07-a5bc-4588-9b92-2781f3f197c2");
            GHOSTS_ID = UniqueID.createFromUUIDString("7f5ca7cb-0db0-4d7f-a230-a566b7b015d5");
            NULL_ID = UniqueID.createNull();
        } catch (ValueFormatException ex) {
            // cannot happen
            throw new AssertionError();
        }
    }

    /**
     * Mutable counter shared through the recursion of repairTree.
     */
    class FixStats {
        int count;
    }

    public DatabaseManager(DatabaseSession storage) throws StorageException {
        this.storage = storage;
    }

    /**
     * Reverts the storage to its last saved state.
     */
    public void revert() throws StorageException {
        storage.revert();
    }


    /**
     * Discards uncommitted changes and reopens the node handles.
     */
    public void reload() throws StorageException {
        // Handles are cleared first so a failed reopen leaves nulls instead of handles into
        // discarded state.
        sysNode = null;
        dataNode = null;
        replicaNode = null;
        ghostsNode = null;
        storage.discardChanges();
        try {
            open();
        } catch (Exception ex) {
            // Every failure is reported as corruption here, including DatabaseNeedsToBeUpgraded
            // and UnsupportedDatabaseVersionException.
            throw new DataCorruptionException(ex);
        }
    }

    /**
     * Order matters: replicaNode and its counter must exist before recordChange, which reads and
     * bumps the counter. Nothing is saved here; commit does that.
     */
    private void createLayout() throws DataException {
        Node root = storage.getRootItem();

        // create the system node
        sysNode = root.addNode(SYS_NODE);
        replicaNode = sysNode.addNode(REPLICA_NODE);
        replicaNode.addMixin(MIXIN_REFERENCEABLE);
        
        // special property to track cid within this replica
        replicaNode.setProperty(UID_COUNTER, 0L);

        // version of the datastore format
        replicaNode.setProperty(VERSION_NODE, FORMAT_VERSION);
        // create a node to place all the ghost references in
        ghostsNode = replicaNode.addNode(GHOSTS_NODE);
        ghostsNode.setUuid(GHOSTS_ID);

        dataNode = root.addNode(DATA_NODE);
        dataNode.setUuid(DATA_ID);
        dataNode.addMixin(MIXIN_REFERENCEABLE);
        // On a fresh layout the counter goes from 0 to 1, so the version vector starts with this
        // replica at revision 1.
        recordChange(dataNode, 0);
    }

    /**
     * Opens the database, creating the layout if it does not exist yet.
     * Fails if the stored format version differs from the current one.
     */
    public void open() throws DataException, DatabaseNeedsToBeUpgraded, UnsupportedDatabaseVersionException {
        Node root = storage.getRootItem();
        // This local shadows the field. The field is set only by loadHandles or createLayout.
        Node sysNode;
        try {
            // sys node already exists
            sysNode = root.getChild(SYS_NODE);
        } catch (PathNotFoundException ex) {
            // no sys node
            // new database - create the layout
            createLayout();
            return;
        }
        // check database version
        long version = readVersion(sysNode);
        if (version == FORMAT_VERSION) {
            loadHandles();
        } else if (version < FORMAT_VERSION) {
            throw new DatabaseNeedsToBeUpgraded();
        } else {
            throw new UnsupportedDatabaseVersionException();
        }
    }

    /**
     * Opens the database, migrating older formats to the current one.
     * A missing layout is created; a newer format is rejected.
     * @param monitor
     * @param label
     */
    public void upgrade(IProgressMonitor monitor, String label) throws UnsupportedDatabaseVersionException, DataException {
        Node root = storage.getRootItem();
        Node sysNode;
        try {
            // loading handle to old version
            sysNode = root.getChild(SYS_NODE);
        } catch (PathNotFoundException ex) {
            // if we cannot reach the sys node then this database is created from scratch
            createLayout();
            return;
        }
        // see where we need to migrate from
        long version = readVersion(sysNode);
        // Only version 1 has a migration. Any other older value passes through unchanged, and
        // loadHandles then reports corruption if the expected nodes are absent.
        if (version < FORMAT_VERSION) {
            migrateFrom(version, monitor, label);
        } else if (version > FORMAT_VERSION) {
            // newer format than this implementation supports
            throw new UnsupportedDatabaseVersionException();
        }
        // retry opening now that we've migrated
        loadHandles();
    }

    private long readVersion(Node sysNode) throws StorageException {
        long version;
        try {
            // A missing replica node and a missing version property both count as format 1.
            version = sysNode.getChild(REPLICA_NODE).getProperty(VERSION_NODE).getLong();
        } catch (PathNotFoundException ex) {
            version = 1; // version was not recorded - assume the original format
        } catch (ValueFormatException ex) {
            throw new DataCorruptionException(ex);
        }
        return version;
    }

    /**
     * Do the actual migration.
     * 
     * @param version
     * @param monitor
     * @param label
     */
    private void migrateFrom(long version, IProgressMonitor monitor, String label) throws StorageException {
        try {
            if (version == 1) {
                LegacyUpgrader.migrate(storage, monitor, label);
            }
            // no more migrations coded yet                    
        } catch (ItemException ex) {
            throw new DataCorruptionException(ex);
        }
    }

    private void loadHandles() throws StorageException {
        Node root = storage.getRootItem();
        try {
            sysNode = root.getChild(SYS_NODE);
            replicaNode = sysNode.getChild(REPLICA_NODE);
            ghostsNode = replicaNode.getChild(GHOSTS_NODE);
            dataNode = root.getChild(DATA_NODE);
        } catch (PathNotFoundException ex) {
            // a missing node means the database is corrupted
            throw new DataCorruptionException(ex);
        }
    }

    /**
     * Records the change in node
     * @param node
     * @param change
     */
    void recordChange(Node node, int change) throws StorageException {
        // The node entry and the version vector both use the same revision. If the counter stands
        // at 41, revision 42 goes on the node and this replica's vector entry becomes 42.
        SyncMetadata.setCounter(node, System.currentTimeMillis(), change);
        UniqueID replicaId = getReplicaId();
        long revision = nextRevision();
        // mark an operation on the node
        SyncMetadata.addEntry(node, replicaId, revision, change);
        // update the global revision vector
        VersionVector versionVector = readVersionVector();
        versionVector.put(replicaId, revision);
        writeVersionVector(versionVector);
    }

    long nextRevision() throws StorageException {
        try {
            Property counter = replicaNode.getProperty(UID_COUNTER);
            // Read, increment and store. The counter starts at 0, so the first revision is 1.
            long revision = counter.getLong() + 1;
            counter.setLong(revision);
            return revision;
        } catch (ValueFormatException ex) {
            throw new WrappedCorruptionException(ex);
        } catch (PathNotFoundException ex) {
            throw new WrappedCorruptionException(ex);
        }
    }

    /**
     * Returns the UUID of the replica node.
     * @return
     */
    public UniqueID getReplicaId() throws StorageException {
        try {
            // No new id is created; every call returns the same value until regenerateId.
            return replicaNode.getUuid();
        } catch (com.fensalix.db.exceptions.UnsupportedOperationException ex) {
            throw new WrappedCorruptionException(ex);
        }
    }

    /**
     * Forced commit to save the changes to the database
     * @throws StorageException
     */
    public void commit() throws StorageException {
        // force commit
        storage.save();
    }

    /**
     * Forced commit to save the changes to the database
     * @param progress
     * @param task
     * @throws StorageException
     */
    public void commit(IProgressMonitor progress, String task) throws StorageException {
        storage.saveWithProgress(progress, task);
    }

    
    /**
     * Returns the version vector stored on the replica node.
     * @return
     */
    public VersionVector readVersionVector() throws StorageException {
        return SyncMetadata.loadEntries(replicaNode, 0);
    }

    /**
     * Stores the version vector on the replica node.
     * @param versionVector
     * @throws StorageException
     */
    public void writeVersionVector(VersionVector versionVector) throws StorageException {
        SyncMetadata.saveEntries(replicaNode, versionVector, 0);
    }

    public DatabaseSession getStorage() {
        return storage;
    }

    /**
     * Assigns a new UUID to the replica and resets its counter.
     * @throws StorageException
     */
    public void regenerateId() throws StorageException {
        UniqueID replicaId = UniqueID.createNewUUID();
        // Revisions restart at 1 under the new id. The stored version vector is not touched here.
        replicaNode.setUuid(replicaId);
        try {
            // drop the replica version counter as well
            replicaNode.setProperty(UID_COUNTER, 0L);
        } catch (ValueFormatException ex) {
            throw new DataCorruptionException(ex);
        }
    }


    public int getItemCount() throws StorageException {
        return storage.getStore().getItemCount();
    }

    public void repair(List<String> result, IProgressMonitor progress, String task) throws StorageException {
        // The total is the store's node count, with one unit per child visited.
        if (progress != null) progress.beginTask(task, getItemCount());
        try {
            FixStats stats = new FixStats();
            repairTree(dataNode, progress, stats);
            // A line is added only when something was fixed.
            if (stats.count > 0) result.add("MISCHL error: "+stats.count+" - fixed");
        } finally {
            if (progress != null) progress.done();
        }
    }

    private void repairTree(Node node, IProgressMonitor progress, FixStats stats) throws StorageException {
        NodeIterator ni = node.getChildren();
        while (ni.hasNext()) {
            try {
                // A child that raises DataCorruptionException is counted and recorded as a change
                // of type 2 on its parent. Iteration then goes on with the next child.
                Node child = ni.nextNodeRemovingMissing();
                if(progress != null) progress.worked(1);
                repairTree(child, progress, stats);
            } catch (DataCorruptionException ex) {
                recordChange(node, 2);
                stats.count++;
                // corrupted node
                if(progress != null) progress.worked(1);
            }
        }
    }

}
