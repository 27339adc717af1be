package lordevio;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One item's state for one sync mode, sent from the side that holds it to the side that applies it.
 * The change batch travels with the record only when the flag of writeFields is true.
 */
public abstract class ItemUpdate {

	private UniqueID id;
	private ChangeBatch change;

	protected ItemUpdate() {
	}

	public ItemUpdate(Node node) throws StorageException, com.fensalix.db.exceptions.UnsupportedOperationException {
		this.id = node.getUuid();
	}

	public UniqueID getId() {
		return id;
	}

	public ChangeBatch getChange() {
		return change;
	}

	public void setChange(ChangeBatch change) {
		this.change = change;
	}

	protected void writeFields(DataOutputStream out, boolean withChange) throws StorageException, IOException {
		id.serialize(out);
		if (withChange) {
			change.write(out);
		}
	}

	protected void readFields(DataInputStream in, boolean withChange) throws StorageException, IOException {
		id = UniqueID.deserialize(in);
		if (withChange) {
			change = ChangeBatch.read(in);
		}
	}

	public abstract void writeTo(DataOutputStream out, boolean withChange) throws StorageException, IOException;

}
