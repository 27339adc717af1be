package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.PathNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.util.List;

/**
 * Reads and writes sync metadata properties on nodes
 */
public class SyncMetadata {

    /**
     * The default sync mode
     */
    public static byte defaultMode = 0;

    /** 
     * The active sync mode
     */
    public static byte activeMode = 3;

    /**
     * Kind of metadata that can be stored in this node, {@link SyncMetadata#KIND_DATABASE}, {@link #KIND_PROJECT}, {@link #KIND_COLLECTION}
     */
    public static final byte KIND_DATABASE = 0;
    
    public static final byte KIND_PROJECT = 1;    
    
    public static final byte KIND_COLLECTION = 2;
    
    /**
     * Every property  that stores sync related metadata starts with this String
     */
    public static final String keyPrefix = "M:";
        
    /**
     * Paths of the version counters in metadata nodes
     */
    private static final String[] counterPaths = {
        "M:dm", // database
        "M:pm", // projects
        "M:cm"
    };
    
    /**
     * Paths of the collected uuids in nodes metadata nodes
     */
    private static final String[] idPaths = {
        "M:dr", // database
        "M:pr", // projects
        "M:cr"
    };

    /**
     * Paths of the collected values in metadata nodes
     */
    private static final String[] valuePaths = {
        "M:dc", // database
        "M:pc", // projects
        "M:cc"
    };
    
    /**
     * Return the version counter
     * 
     * @param vcNode Node to load the counter from
     * @param kind Kind of node
     * @return the version counter
     * @throws StorageException
     * @throws PathNotFoundException
     */
    public static long getCounter(Node vcNode,int kind) throws StorageException,PathNotFoundException {
        try {
            return vcNode.getProperty(counterPaths[kind]).getLong();
        } catch (ValueFormatException e) {
            throw new WrappedCorruptionException(e);
        }
    }
    
    /**
     * Set the version counter
     * 
     * @param vcNode Node to store the counter in
     * @param value Counter value
     * @param kind Kind of node
     * @throws StorageException
     */
    public static void setCounter(Node vcNode,long value,int kind) throws StorageException {
        try {
            vcNode.setProperty(counterPaths[kind],value);
        } catch (ValueFormatException e) {
            throw new WrappedCorruptionException(e);
        }
    }
    
    /**
     * Set entry, if it's already in list then update its version. If it's not in the list then add it.
     * 
     */
    public static void addEntry(Node metaNode, UniqueID md, long version,int kind) throws StorageException  {
        VersionVector entries = loadEntries(metaNode,kind);
        entries.put(md,version);
        saveEntries(metaNode,entries,kind);
    }
    
    /**
     * Store the entries and the counter of a change batch
     * 
     * @param metaNode
     * @param changeBatch
     * @param kind Kind of node
     * @throws StorageException
     * @throws ValueFormatException
     */
    public static void saveChangeBatch(Node metaNode,ChangeBatch changeBatch,int kind) throws StorageException,ValueFormatException {

        saveEntries(metaNode,changeBatch.getVector(),kind);
        setCounter(metaNode,changeBatch.getRevision(),kind);

    }

    
    public static void saveEntriesWithCounter(Node metaNode, VersionVector asWellFormed, long counter,int kind) throws StorageException, ValueFormatException {
        SyncMetadata.saveEntries(metaNode, asWellFormed,kind);
        SyncMetadata.setCounter(metaNode, counter,kind);        
    }

    public static void saveEntries(Node metaNode, VersionVector entries,int kind) throws StorageException {
        List list = entries.getEntries();
        int size = list.size();
        Long[] metaValues = new Long[size];
        UniqueID[] ids = new UniqueID[size];
        for(int i = 0; i < size; i++)  {
            VersionedId e = (VersionedId)list.get(i);
            ids[i] = e.id;
            metaValues[i] = e.version;
        }
        try {
            metaNode.setProperty(idPaths[kind],ids,9);
            metaNode.setProperty(valuePaths[kind],metaValues,3);
        } catch (ValueFormatException e) {
            throw new WrappedCorruptionException(e);
        }
    }

    
    /**
     * Load the metadata entries stored in a node, empty if there are none
     * 
     * @param metaNode
     * @param kind Kind of node
     * @throws StorageException
     */
    public static VersionVector loadEntries(Node metaNode,int kind) throws StorageException {
        try {            
            UniqueID[] ids = (UniqueID[])metaNode.getProperty(idPaths[kind]).getValues();
            Long[] values = (Long[])metaNode.getProperty(valuePaths[kind]).getValues();
            VersionVector result = new VersionVector(ids.length);
            for(int i = 0; i < ids.length; i++) {
                result.add(new VersionedId(ids[i],values[i].longValue()));
            }
            return result;
        } catch (ValueFormatException e) {
            throw new WrappedCorruptionException(e);
        } catch (PathNotFoundException e) {
            return new VersionVector(0);
        }
    }
    

}
