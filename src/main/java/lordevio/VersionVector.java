package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Vector of IDs with versions.
 *
 *  <p>
 *  Each ID in VersionVector is a VersionedId
 *
 */
public class VersionVector
{

    /** List of IDs and their versions */
    private List entries;

    public VersionVector(int capacity)
    {
        entries = new ArrayList(capacity);
    }

    /** Number of entries
     * 
     * @return number of entries in list
     */
    public int size()
    {
        return entries.size();
    }

    /**
     * Write the entry count followed by the entries.
     *    
     * @throws IOException 
     * @throws StorageException 
     */
    public void write(DataOutputStream out) throws IOException, StorageException
    {
        int count = entries.size();
        out.writeInt(count);
        for (int i = 0; i < count; ++i)
        {
            VersionedId id = (VersionedId)entries.get(i);
            id.write(out);
        }
    }

    static public VersionVector read(DataInputStream in) throws IOException, StorageException
    {
        int count = in.readInt();
        VersionVector vv = new VersionVector(count);
        for (int i = 0; i < count; ++i)
        {
            VersionedId vid = VersionedId.read(in);
            vv.entries.add(vid);
        }
        return vv;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        VersionVector result = new VersionVector(entries.size());
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            result.entries.add(((VersionedId)it.next()).clone());
        }
        return result;
    }

    public void add(VersionedId id)
    {
        entries.add(id);
    }

    public List getEntries()
    {
        return entries;
    }

    /** Add ID and version to set overriding the
     *  existing value
     * 
     * @param id unique ID
     * @param version its version
     */
    public void put(UniqueID id, long version)
    {
        VersionedId vid = find(id);
        if (vid == null)
        {
            vid = new VersionedId(id, version);
            entries.add(vid);
        }
        else
        {
            vid.version = version;

            // move the updated entry to the end of the list
            entries.remove(vid);
            entries.add(vid);
        }
    }

    /** Get IDs without versions
     * 
     * @return list of ids without versions
     */
    public List getIds()
    {
        List ids = new ArrayList(entries.size());
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            VersionedId vid = (VersionedId)it.next();
            ids.add(vid.id);
        }
        return ids;
    }

    /** Find the entry for a UniqueID 
     * 
     * @param id entry ID
     * @return the entry, or null if there is none
     */
    public VersionedId find(UniqueID id)
    {
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            VersionedId vid = (VersionedId)it.next();
            if (vid.id.equals(id))
            {
                return vid;
            }
        }

        return null;
    }

    /** Compare with another version vector.
     * 
     * @return 0 if equal, 1 if this is after other, -1 if this is
     *         before other, 2 if conflicted
     */
    public int compare(VersionVector other)
    {
        boolean equal = true;
        boolean myOnly = true;
        boolean otherOnly = true;

        int common = 0;

        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            VersionedId vid = (VersionedId)it.next();
            VersionedId otherVid = other.find(vid.id);

            if (otherVid == null)
            {
                // if we have items other side doesn't know about,
                // the versions can't be equal
                // we may still not be superset of other
                equal = false;
            }
            else
            {
                ++common;
                 
                if (otherVid.version > vid.version)
                {
                    // if other has newer version somewhere,
                    // we can't contain other and its not equal
                    myOnly = false;
                    equal = false;
                }
                else if (otherVid.version < vid.version)
                {
                    // if we have newer version somewhere,
                    // we can't be contained and its not equal
                    otherOnly = false;
                    equal = false;
                }
            }
        }

        // if we have ids the other lacks, the versions
        // are not equal and we can't be contained
        if (entries.size() > common)
        {
            otherOnly = false;
            equal = false;
        }

        // if other has ids we lack, the versions
        // are not equal and we can't contain other
        if (other.entries.size() > common)
        {
            myOnly = false;
            equal = false;
        }

        if (equal)
        {
            return 0;
        }

        // neither or both contain the other: conflicted
        if (myOnly == otherOnly)
        {
            return 2;
        }

        if (myOnly)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Merge version vector with versions from source, keeping the
     * larger version for each ID.
     * 
     * @param source Version vector to merge
     */
    public void mergeFrom(VersionVector source)
    {
        for (Iterator it = source.getEntries().iterator(); it.hasNext();)
        {
            VersionedId vid = (VersionedId)it.next();

            // add unknown ids, update versions of known ones if newer
            VersionedId ourVid = find(vid.id);
            if (ourVid == null)
            {
                add((VersionedId)vid.clone());
            }
            else if (ourVid.version < vid.version)
            {
                ourVid.version = vid.version;
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            VersionedId vid = (VersionedId)it.next();
            sb.append('(');
            sb.append(vid.id);
            sb.append(':');
            sb.append(vid.version);
            sb.append(')');
        }
        return sb.toString();
    }

}
