package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sync record that also carries the id of the object it belongs to.
 * 
 *
 */
class ObjectRecord extends ItemUpdate {

    private UniqueID objectId;

    /**
     * Create based on a node
     * 
     * @param node
     * @throws StorageException
     * @throws UnsupportedOperationException
     * @throws ItemNotFoundException
     */
    public ObjectRecord(Node node) throws StorageException, com.fensalix.db.exceptions.UnsupportedOperationException, ItemNotFoundException {
        super(node);
        if(node.getUuid().equals(DatabaseManager.DATA_ID))  {
            this.objectId = DatabaseManager.NULL_ID;
        } else {
            this.objectId = node.getParent().getUuid();
        }
    }

    /**
     * Convenience constructor, used by {@link #readFrom(DataInputStream,boolean)} 
     */
    private ObjectRecord() {}
    
    /**
     * Get object ID for this record: the parent node's id, or the null id for the data node
     * @return object ID
     */
    public UniqueID getObjectId() {
        return objectId;
    }

    /* (non-Javadoc)
     * @see lordevio.ItemUpdate#writeTo(java.io.DataOutputStream, boolean)
     */
    @Override
    public void writeTo(DataOutputStream out, boolean withChange) throws StorageException, IOException {
        super.writeFields(out, withChange);
        objectId.serialize(out);
    }

    public static ObjectRecord readFrom(DataInputStream in, boolean withChange) throws StorageException, IOException {
        ObjectRecord o = new ObjectRecord(); 
        o.readFields(in, withChange);
        o.objectId = UniqueID.deserialize(in);
        return o;
    }
    
}
