/*
 * Covers the rules the sync layer depends on: version vector ordering and merging, how SyncEngine
 * handles failure, independent clones of change batches, the binary form of each sync record, and
 * how RemoteStatus carries exceptions between peers. Record tests write a record, read it back
 * with the matching static reader, and insist that the reader consumes exactly the bytes written.
 * Status tests send a status through a byte stream and rethrow it, expecting the original
 * exception as the cause of a PeerDatabaseException.
 */
package lordevio;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.LockingReason;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.DatabaseLockedException;
import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.InteropException;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.NoDatabaseException;
import com.fensalix.db.exceptions.PeerDatabaseException;
import com.fensalix.db.exceptions.SyncLogicException;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncRulesTest {

	@TempDir
	File tmp;

	/**
	 * Two random ids used as vector keys and batch ids throughout.
	 */
	static final UniqueID A = UniqueID.createNewUUID();
	static final UniqueID B = UniqueID.createNewUUID();

	/**
	 * Takes alternating id and version arguments; Number.longValue lets int literals serve as
	 * versions.
	 */
	static VersionVector vv(Object... idsAndVersions) {
		VersionVector v = new VersionVector(2);
		for (int i = 0; i < idsAndVersions.length; i += 2) {
			v.put((UniqueID) idsAndVersions[i], ((Number) idsAndVersions[i + 1]).longValue());
		}
		return v;
	}

	@Test
	void versionVectorsCompareAndMerge() throws Exception {
		// Insertion order does not matter: equal entries compare as 0.
		assertEquals(0, vv(A, 1, B, 2).compare(vv(B, 2, A, 1)));
		assertEquals(1, vv(A, 2, B, 2).compare(vv(A, 1, B, 2)));
		// An id missing from one vector counts as lower, so {A1,B1} is ahead of {A1} and the
		// reverse is -1.
		assertEquals(1, vv(A, 1, B, 1).compare(vv(A, 1)));
		assertEquals(-1, vv(A, 1).compare(vv(A, 1, B, 1)));
		// Each vector ahead on a different id gives 2, meaning neither dominates.
		assertEquals(2, vv(A, 2, B, 1).compare(vv(A, 1, B, 2)));
		assertEquals(2, vv(A, 1).compare(vv(B, 1)));
		VersionVector merged = vv(A, 3, B, 1);
		// Merge keeps the larger version per id: {A3,B1} merged with {A1,B4} becomes {A3,B4}.
		merged.mergeFrom(vv(A, 1, B, 4));
		assertEquals(0, merged.compare(vv(A, 3, B, 4)));
		// Changes to the clone must leave the original at {A3,B4}.
		VersionVector copy = (VersionVector) merged.clone();
		copy.put(A, 9);
		copy.mergeFrom(vv(B, 9));
		assertEquals(0, merged.compare(vv(A, 3, B, 4)));
	}

	@Test
	void anEngineDiscardsBothEndsAndKeepsTheFirstError() throws Exception {
		List<String> discarded = new ArrayList<String>();
		// Anonymous stores override only what the test needs; the local abort is made a no-op.
		DbSyncStore local = new DbSyncStore(null) {
			public void abort() {}
			public void discard() { discarded.add("local"); }
		};
		DbSyncStore remote = new DbSyncStore(null) {
			// Login fails first and finishSync also fails, so the test can see which error
			// survives.
			public void login(int clientVersion, byte[] credentials) throws BaseException { throw new SyncLogicException("first"); }
			public void finishSync() throws BaseException { throw new SyncLogicException("finish"); }
			public void discard() { discarded.add("remote"); }
		};
		// The login error is the one thrown, and both stores are discarded, remote before local.
		SyncLogicException e = assertThrows(SyncLogicException.class, () -> new SyncEngine(local, remote).sync(1, new byte[0], null));
		assertEquals("first", e.getMessage());
		assertEquals(List.of("remote", "local"), discarded);
	}

	@Test
	void aClonedBatchHasItsOwnVector() throws Exception {
		ChangeBatch batch = new ChangeBatch(vv(A, 1), B, 10, false);
		// The clone gets its own vector and revision, so changes to it leave the original at {A1}
		// and revision 10.
		ChangeBatch copy = (ChangeBatch) batch.clone();
		copy.getVector().mergeFrom(vv(A, 5));
		copy.getVector().put(B, 3);
		copy.setRevision(20);
		assertEquals(0, batch.getVector().compare(vv(A, 1)));
		assertEquals(10, batch.getRevision());
	}

	/**
	 * Writes the record with or without its change, reads it back, and requires the stream to be
	 * fully consumed.
	 */
	static <T> T roundTrip(ItemUpdate record, boolean withChange, Reader<T> reader) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.writeTo(new DataOutputStream(bytes), withChange);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		T read = reader.read(in, withChange);
		assertEquals(-1, in.read());
		return read;
	}

	interface Reader<T> {
		T read(DataInputStream in, boolean withChange) throws Exception;
	}

	@Test
	void eachRecordReadsBackWhatWasWritten() throws Exception {
		DatabaseStore store = new DatabaseStore(new File(tmp, "db"));
		DatabaseManager manager = new DatabaseManager(store.create("pw", 100, 1, (short) 256));
		manager.open();
		Node parent = manager.dataNode.addNode("parent");
		// Nodes are marked referenceable before the records below read their UUIDs.
		parent.addMixin(Node.MIX_REFERENCEABLE);
		Node item = parent.addNode("item", "t:x");
		item.addMixin(Node.MIX_REFERENCEABLE);
		item.setProperty("bin", new byte[] { 4, 5 });
		item.setProperty("bins", new Object[] { new byte[] { 1 }, new byte[] { 2, 3 } }, 2);
		item.setProperty("s", "text");
		item.setProperty("l", 3L);
		Node second = parent.addNode("second");
		second.addMixin(Node.MIX_REFERENCEABLE);

		FolderRecord folder = new FolderRecord(item);
		// The attached change carries revision 77, which must survive only when the record is
		// written with its change.
		folder.setChange(new ChangeBatch(vv(A, 2), item.getUuid(), 77, false));
		FolderRecord f = roundTrip(folder, true, FolderRecord::readFrom);
		assertEquals("item", f.getName());
		assertFalse(f.isGhost());
		assertEquals(item.getUuid(), f.getId());
		assertEquals(77, f.getChange().getRevision());
		Node copy = manager.dataNode.addNode("copy");
		for (PropertyCursor c = f.getProperties(); c.hasNext();) {
			Property p = c.next();
			// Type 2 properties are copied onto a fresh node through setProperty and checked by
			// their bytes; all others must equal the source property.
			if (p.getType() == 2) {
				if (p.isMultiValued()) {
					copy.setProperty(p.getName(), p.getValues(), 2);
				} else {
					copy.setProperty(p.getName(), p.getBytes());
				}
			} else {
				assertEquals(item.getProperty(p.getName()), p);
			}
		}
		assertArrayEquals(new byte[] { 4, 5 }, copy.getProperty("bin").getBytes());
		assertArrayEquals(new Object[] { new byte[] { 1 }, new byte[] { 2, 3 } }, copy.getProperty("bins").getValues());
		// Writing without the change reads back with a null change.
		assertNull(roundTrip(folder, false, FolderRecord::readFrom).getChange());

		Node ghost = manager.ghostsNode.addNode("gone", DatabaseManager.GHOST_TYPE);
		ghost.setUuid(UniqueID.createNewUUID());
		// A node under the ghosts node with the ghost type reads back as a ghost.
		assertTrue(roundTrip(new FolderRecord(ghost), false, FolderRecord::readFrom).isGhost());

		ObjectRecord object = roundTrip(new ObjectRecord(item), false, ObjectRecord::readFrom);
		// An object record's id is the parent's UUID; for the data root it is NULL_ID.
		assertEquals(parent.getUuid(), object.getObjectId());
		assertEquals(DatabaseManager.NULL_ID, new ObjectRecord(manager.dataNode).getObjectId());

		ChildrenItem children = roundTrip(new ChildrenItem(parent), false, ChildrenItem::readFrom);
		// Child ids come back in the order the children were added.
		assertEquals(List.of(item.getUuid(), second.getUuid()), children.getChildIds());

		SyncDiff.ChangeList list = new SyncDiff.ChangeList();
		list.changes.add(new ChangeBatch(vv(A, 1), B, 5, true));
		// The first batch of a ChangePair reads back as incoming and the second as existing, with
		// its deleted flag kept.
		list.conflicts.add(new ChangePair(new ChangeBatch(vv(A, 2), B, 6, false), new ChangeBatch(vv(B, 1), B, 7, true)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.write(new DataOutputStream(bytes));
		SyncDiff.ChangeList back = SyncDiff.ChangeList.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		ChangeBatch change = (ChangeBatch) back.changes.get(0);
		assertTrue(change.isDeleted());
		assertEquals(B, change.getId());
		ChangePair pair = (ChangePair) back.conflicts.get(0);
		assertEquals(6, pair.incoming.getRevision());
		assertEquals(0, pair.existing.getVector().compare(vv(B, 1)));
		assertTrue(pair.existing.isDeleted());
		store.close();
	}

	/**
	 * Round-trips a status, requires every byte consumed, then rethrows it; success yields null,
	 * any failure the PeerDatabaseException.
	 */
	static BaseException sentAndRebuilt(RemoteStatus status) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		status.write(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		RemoteStatus read = RemoteStatus.read(in);
		assertEquals(-1, in.read());
		try {
			read.rethrow();
			return null;
		} catch (PeerDatabaseException e) {
			return e;
		}
	}

	@Test
	void eachStatusTagRebuildsItsException() throws Exception {
		BaseException[] sent = { new InteropException(), new NoDatabaseException(), new UnsupportedDatabaseVersionException(),
				new DatabaseNeedsToBeUpgraded(), new LoginException(), new DataCorruptionException() };
		for (BaseException e : sent) {
			// Each listed exception is rebuilt as a new exception of the same class, set as the
			// cause.
			assertEquals(e.getClass(), sentAndRebuilt(RemoteStatus.fromThrowable(e)).getCause().getClass());
		}
		BaseException locked = sentAndRebuilt(RemoteStatus.fromThrowable(
				new DatabaseLockedException("busy", LockingReason.UI_DIALOG_OPEN, LockingReason.USER_COMMAND)));
		// Only the first locking reason is checked after the round trip.
		assertEquals(LockingReason.UI_DIALOG_OPEN, ((DatabaseLockedException) locked.getCause()).reason);
		BaseException message = sentAndRebuilt(RemoteStatus.fromThrowable(new SyncLogicException("odd")));
		// A SyncLogicException arrives as a message with no cause.
		assertEquals("odd", message.getMessage());
		assertNull(message.getCause());
		// An exception with no dedicated tag arrives as a message equal to its toString.
		assertEquals(new IllegalStateException().toString(), sentAndRebuilt(RemoteStatus.fromThrowable(new IllegalStateException())).getMessage());
		assertNull(sentAndRebuilt(RemoteStatus.success()));
		// A byte tag carries a single value, here 42, instead of an exception.
		RemoteStatus progress = RemoteStatus.byteTag();
		progress.byteValue = 42;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		progress.write(new DataOutputStream(bytes));
		RemoteStatus read = RemoteStatus.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(read.isByteTag());
		assertEquals(42, read.byteValue);
		// A lone older upgrade tag byte still reads and rethrows as a PeerDatabaseException.
		RemoteStatus old = RemoteStatus.read(new DataInputStream(new ByteArrayInputStream(new byte[] { RemoteStatus.TAG_NEEDS_UPGRADE_OLD })));
		assertThrows(PeerDatabaseException.class, old::rethrow);
	}
}
