package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The sync state of one item for one mode: its version vector, its uuid, its revision (the time of
 * its last change) and whether it is deleted (a ghost).
 */
public class ChangeBatch implements Cloneable {

	private VersionVector vector;
	private UniqueID id;
	private long revision;
	private boolean deleted;

	public ChangeBatch(VersionVector vector, UniqueID id, long revision, boolean deleted) {
		this.vector = vector;
		this.id = id;
		this.revision = revision;
		this.deleted = deleted;
	}

	public UniqueID getId() {
		return id;
	}

	public VersionVector getVector() {
		return vector;
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * The copy gets its own vector entries, so changing them leaves this batch as it is.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		VersionVector copy = new VersionVector(vector.size());
		copy.mergeFrom(vector);
		return new ChangeBatch(copy, id, revision, deleted);
	}

	/**
	 * Layout: the vector, the id, the revision, the deleted flag; read takes them in this order.
	 */
	public void write(DataOutputStream out) throws IOException, StorageException {
		vector.write(out);
		id.serialize(out);
		out.writeLong(revision);
		out.writeBoolean(deleted);
	}

	public static ChangeBatch read(DataInputStream in) throws IOException, StorageException {
		VersionVector vector = VersionVector.read(in);
		UniqueID id = UniqueID.deserialize(in);
		long revision = in.readLong();
		boolean deleted = in.readBoolean();
		return new ChangeBatch(vector, id, revision, deleted);
	}

}
