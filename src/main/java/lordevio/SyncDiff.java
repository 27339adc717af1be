package lordevio;

import com.fensalix.db.exceptions.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What each side answered to the other side's changes in one mode.
 */
public class SyncDiff {

	public ChangeList local;
	public ChangeList remote;

	/**
	 * Batches an endpoint takes as changes, and pairs that conflict with what it holds.
	 */
	public static class ChangeList {

		public List changes = new ArrayList();
		public List conflicts = new ArrayList();

		/**
		 * Layout: change count and batches, then conflict count and each pair, incoming first.
		 */
		public void write(DataOutputStream out) throws IOException, StorageException {
			out.writeInt(changes.size());
			for (Object change : changes) {
				((ChangeBatch) change).write(out);
			}
			out.writeInt(conflicts.size());
			for (Object conflict : conflicts) {
				ChangePair pair = (ChangePair) conflict;
				pair.incoming.write(out);
				pair.existing.write(out);
			}
		}

		public static ChangeList read(DataInputStream in) throws IOException, StorageException {
			ChangeList list = new ChangeList();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				list.changes.add(ChangeBatch.read(in));
			}
			count = in.readInt();
			for (int i = 0; i < count; i++) {
				ChangeBatch incoming = ChangeBatch.read(in);
				list.conflicts.add(new ChangePair(incoming, ChangeBatch.read(in)));
			}
			return list;
		}
	}

}
