package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VersionedId
{
    public UniqueID id;
    public long version;

    public VersionedId(UniqueID id, long version)
    {
        this.id = id;
        this.version = version;
    }

    @Override
    public Object clone()
    {
        return new VersionedId(id, version);
    }

    /**
     * Write versioned ID to a stream
     * @param out
     * @throws IOException 
     * @throws StorageException 
     */
    public void write(DataOutputStream out) throws IOException, StorageException
    {
        id.serialize(out);
        out.writeLong(version);
    }

    /** Read versioned ID from a stream

     * @param in input stream to read from
     * @return versioned ID read
     * @throws IOException 
     * @throws StorageException 
     */
    static public VersionedId read(DataInputStream in) throws IOException, StorageException
    {
        UniqueID id = UniqueID.deserialize(in);
        long version = in.readLong();
        return new VersionedId(id, version);
    }

}
