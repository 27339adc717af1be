package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.PathNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.util.Calendar;

/**
 * Handles upgrade from previous database version to current. Called exclusively from DatabaseManager.
 */
public class LegacyUpgrader {

    /**
     * Converts a format-1 store in place inside the session without saving it. Any missing node or
     * property aborts with an exception part way through.
     */
    static void migrate(
                DatabaseSession storage, 
                IProgressMonitor progress,
                String task)
            throws
                StorageException,
                PathNotFoundException,
                ValueFormatException,
                com.fensalix.db.exceptions.UnsupportedOperationException
    {

        // handles to nodes that may need to be renamed/deleted
        Node sysNode;
        Node repositoryNode;
        Node dataNode;
        Node localUserNode;
        Node userDataNode;
        Node folderNode;

        // STEP 0: open handles to old data

        Node rootItem = storage.getRootItem();
        sysNode = rootItem.getChild("jlc:sys");
        repositoryNode = sysNode.getChild("jlc:repository");

        // determine values for CIDs
        long oldRevision = repositoryNode.getProperty("jlc:rev").getLong();
        UniqueID ourReplicaId = repositoryNode.getUuid();

        // STEP 1: remove node with old data, essentially unregistering the replica
        repositoryNode.remove();

        // STEP 2: create new UUID for our cid context, uc property is set to 0
        Node replicaNode = sysNode.addNode("jlc:replica");
        replicaNode.addMixin(DatabaseManager.MIXIN_REFERENCEABLE);
        replicaNode.setProperty("jlc:uc", 0L);
        // mark version to allow future upgrades
        replicaNode.setProperty(VERSION_NODE, FORMAT_VERSION);

        // The old replica id and its last revision are carried into the new replica node, while
        // the new counter starts at 0.
        replicaNode.setProperty("M:dr", new UniqueID[] { ourReplicaId }, 9);
        replicaNode.setProperty("M:dc", new Long[] { oldRevision }, 3);
        // add a node for ghost references with a fixed UUID
        Node ghostsNode = replicaNode.addNode("jlc:ghosts");
        // Must match DatabaseManager.GHOSTS_ID.
        ghostsNode.setUuid(UniqueID.createFromUUIDString("7f5ca7cb-0db0-4d7f-a230-a566b7b015d5"));

        // get handles to old data nodes
        dataNode = rootItem.getChild("jlc:data");
        localUserNode = dataNode.getChild("jlc:localuser");
        userDataNode = localUserNode.getChild("jlc:userdata");
        // looked up only to verify it exists
        localUserNode.getChild("jlc:appdata");
        // our data node with default path
        folderNode = userDataNode.getChild("jla:folders");

        // STEP 3: move data node

        // we move the user data node away from old user to constant location
        dataNode.setUuid(UniqueID.createFromUUIDString("a90d3c07-a5bc-4588-9b92-2781f3f197c2")); // fixed UUID, same as DatabaseManager.DATA_ID
        dataNode.addMixin(DatabaseManager.MIXIN_REFERENCEABLE);
        // The folders node is moved under the data node before STEP 4; otherwise removing the old
        // user node would remove it too.
        dataNode.appendChild(folderNode);

        // STEP 4: remove old data folders
        localUserNode.remove();


        // STEP 4.1: register creation & modification on datanode   

        // timestamp date for creation of data node
        Calendar calendar = Calendar.getInstance();
        calendar.set(2008, Calendar.DECEMBER, 31);
        long dataTimestamp = calendar.getTimeInMillis();
        long zero = 0;
        
        dataNode.setProperty("M:dm", dataTimestamp);
        dataNode.setProperty("M:dr", new UniqueID[] { ourReplicaId }, 9);
        // The data node itself gets revision 0 from the old replica for both its data and children
        // entries.
        dataNode.setProperty("M:dc", new Long[] { zero }, 3);
        dataNode.setProperty("M:cm", dataTimestamp);
        dataNode.setProperty("M:cr", new UniqueID[] { ourReplicaId }, 9);
        dataNode.setProperty("M:cc", new Long[] { zero }, 3);


        // recursively traverse tree to update properties
        if (progress != null) {
            // The total counts every node in the store, not only those under folders, so the work
            // done may end below it.
            progress.beginTask(task, storage.getStore().getItemCount());
        }
        try {
            migrateNode(folderNode, ourReplicaId, dataTimestamp, zero, progress);
        } finally {
            if (progress != null) {
                progress.done();
            }
        }
        
    }

    /**
     * Moves each node's jlc:mt, jlc:crt and jlc:rev values into the M: properties and jla:crt,
     * removing the old ones. Every node must have jlc:mt and jlc:rev, and all but jla:folders need
     * jlc:crt.
     */
    private static void migrateNode(Node node, UniqueID ourReplicaId, long dataTimestamp, long zero, IProgressMonitor progress)
            throws StorageException, PathNotFoundException, ValueFormatException {


        String name = node.getName();
        Property mutp = node.getProperty("jlc:mt");
        long mutstamp = mutp.getLong();
        long ctstamp;
        long rev;
        mutp.remove();

        // Matched by name, so any node named jla:folders at any depth takes the data node
        // timestamp.
        if ("jla:folders".equals(name)) {
            // migrate data root to the datanode time stamp
            ctstamp = dataTimestamp;
        } else {
            Property ctrp = node.getProperty("jlc:crt");
            ctstamp = ctrp.getLong();
            ctrp.remove();
        }

        Property revp = node.getProperty("jlc:rev");
        rev = revp.getLong();
        revp.remove();
        
        node.setProperty("M:dm", mutstamp);
        node.setProperty("M:dr", new UniqueID[] { ourReplicaId }, 9);
        node.setProperty("M:dc", new Long[] { rev }, 3);
        // Children entries are written only for nodes that have children at this point.
        if (node.getChildren().getSize() > 0) {
            // has children
            node.setProperty("M:cm", mutstamp);
            node.setProperty("M:cr", new UniqueID[] { ourReplicaId }, 9);
            node.setProperty("M:cc", new Long[] { rev }, 3);
        }
        node.setProperty("M:pm", mutstamp);
        node.setProperty("M:pr", new UniqueID[] { ourReplicaId }, 9);
        node.setProperty("M:pc", new Long[] { rev }, 3);
        node.setProperty("jla:crt", ctstamp);
        if (progress != null) {
            progress.worked(1);
        }
        
        // Children are migrated after their parent, depth first.
        NodeIterator children = node.getChildren();
        while (children.hasNext()) {
            Node child = children.nextNode();
            migrateNode(child, ourReplicaId, dataTimestamp, zero, progress);
        }
    }

    /**
     * Must equal DatabaseManager.FORMAT_VERSION, or DatabaseManager will not accept the migrated
     * store.
     */
    private static final String VERSION_NODE = "jlc:version";
    private static final long FORMAT_VERSION = 2;
}
