/*
 * Tests sync between two replicas: a is built with parent, holding x and y, and other, and b is
 * made from it by backup and restore. Each test changes one or both sides, syncs in process or
 * through the folder of a logged-out peer, then checks both trees, often item by item with
 * assertSameTrees. The cases cover adds, typed edits, moves, reorders and deletes arriving,
 * concurrent edits settling on the later one, a delete beating an earlier edit, and a missing peer
 * folder raising NoDatabaseException while the local database stays logged in.
 */
package com.fensalix.db;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.exceptions.NoDatabaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncTest {

	@TempDir
	File tmp;
	Database a;
	Database b;

	@BeforeEach
	void twoReplicas() throws Exception {
		a = Fixtures.create(new File(tmp, "a"));
		Transaction tx = Fixtures.begin(a);
		Object parent = tx.addItem(tx.getRootItem(), null, "parent");
		tx.addItem(parent, null, "x");
		tx.addItem(parent, null, "y");
		tx.addItem(tx.getRootItem(), null, "other");
		tx.commit();
		a.endTransaction();
		b = Fixtures.copyOf(a, tmp, "b", null);
	}

	/**
	 * Walks the names from root, and throws on the first name that is not found.
	 */
	static Object find(Transaction tx, String... path) throws Exception {
		Object item = tx.getRootItem();
		for (String name : path) {
			item = tx.getItemByName(item, name);
		}
		return item;
	}

	static List<String> names(Transaction tx, Object parent) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object o : tx.getItemsAsList(parent)) {
			names.add(tx.getName(o));
		}
		return names;
	}

	/** Every item of both replicas, with its properties, compared in order. */
	static void assertSameTrees(Database one, Database two) throws Exception {
		// Both transactions are ended in finally, so a failed comparison does not leave them open.
		Transaction t1 = Fixtures.begin(one);
		Transaction t2 = Fixtures.begin(two);
		try {
			compareTree(t1, t1.getRootItem(), t2, t2.getRootItem());
		} finally {
			one.endTransaction();
			two.endTransaction();
		}
	}

	/**
	 * Checks the id, the child names in order, and the property names as a set, so their order is
	 * ignored; the recursion can pair children by index because the name lists have already
	 * matched.
	 */
	private static void compareTree(Transaction t1, Object i1, Transaction t2, Object i2) throws Exception {
		assertEquals(t1.getUniqueID(i1), t2.getUniqueID(i2));
		assertEquals(names(t1, i1), names(t2, i2));
		List<Object> c1 = t1.getItemsAsList(i1);
		List<Object> c2 = t2.getItemsAsList(i2);
		assertEquals(new java.util.TreeSet<String>(t1.getProperyNames(i1)), new java.util.TreeSet<String>(t2.getProperyNames(i2)));
		for (String name : t1.getProperyNames(i1)) {
			assertEquals(t1.getPropertyType(i1, name), t2.getPropertyType(i2, name));
			// Values with type code 2 are compared as arrays, so byte arrays match by content;
			// others are compared in string form.
			if (t1.getPropertyType(i1, name) == 2) {
				assertArrayEquals(t1.getPropertyValues(i1, name), t2.getPropertyValues(i2, name));
			} else {
				assertEquals(t1.getPropertyAsString(i1, name), t2.getPropertyAsString(i2, name));
			}
		}
		for (int i = 0; i < c1.size(); i++) {
			compareTree(t1, c1.get(i), t2, c2.get(i));
		}
	}

	@Test
	void addsEditsMovesReordersAndDeletesReachTheOtherSide() throws Exception {
		List<String> heard = new ArrayList<String>();
		// The listener is on a, the side that starts the sync.
		a.addListener(new DatabaseListenerAdapter() {
			public void syncSessionStarted(boolean locked) { synchronized (heard) { heard.add("started"); } }
			public void syncSessionFinished() { synchronized (heard) { heard.add("finished"); } }
		});
		Calendar date = Calendar.getInstance();
		UniqueID ref = UniqueID.createNewUUID();
		Transaction tx = Fixtures.begin(a);
		Object added = tx.addItem(find(tx, "parent"), "t:note", "added on A");
		tx.setPropertyAsString(added, "s", "text");
		tx.setPropertyAsLong(added, "l", 99);
		tx.setPropertyAsDate(added, "d", date);
		tx.setPropertyAsBoolean(added, "b", true);
		tx.setPropertyAsUniqueID(added, "u", ref);
		tx.setPropertyValues(added, "bin", new Object[] { new byte[] { 5, 6, 7 } }, 2);
		tx.setPropertyAsString(find(tx, "parent", "x"), "edited", "on A");
		// On A, y moves under other; on B, other moves before parent, x is deleted and a root item
		// is added, so both sides change parent.
		tx.appendItem(find(tx, "other"), find(tx, "parent", "y"));
		tx.commit();
		a.endTransaction();
		tx = Fixtures.begin(b);
		tx.addItem(tx.getRootItem(), null, "added on B");
		tx.insertItem(tx.getRootItem(), find(tx, "other"), find(tx, "parent"), true);
		tx.deleteItem(find(tx, "parent", "x"));
		tx.commit();
		b.endTransaction();

		// Afterwards the root order follows B's reorder plus B's item, while A's typed values,
		// binary value and move reach B.
		a.syncWithInprocPeer(b, null, 1);

		assertSameTrees(a, b);
		tx = Fixtures.begin(b);
		assertEquals(Arrays.asList("other", "parent", "added on B"), names(tx, tx.getRootItem()));
		Object got = find(tx, "parent", "added on A");
		assertEquals("t:note", tx.getPrimaryType(got));
		assertEquals(99, tx.getPropertyAsLong(got, "l"));
		assertEquals(date.getTimeInMillis(), tx.getPropertyAsDate(got, "d").getTimeInMillis());
		assertEquals(ref, tx.getPropertyAsUniqueID(got, "u"));
		assertArrayEquals(new byte[] { 5, 6, 7 }, (byte[]) tx.getPropertyValues(got, "bin")[0]);
		assertEquals(Arrays.asList("y"), names(tx, find(tx, "other")));
		assertEquals(2, tx.getKnownReplicaCount());
		// Each side then knows two replicas and forgets exactly one deleted record, the one for x.
		assertEquals(1, tx.forgetDeletedItems(null, "forget"));
		tx.commit();
		b.endTransaction();
		tx = Fixtures.begin(a);
		// On A, x is gone and y has moved away, leaving only A's new item under parent.
		assertEquals(Arrays.asList("added on A"), names(tx, find(tx, "parent")));
		assertEquals(2, tx.getKnownReplicaCount());
		assertEquals(1, tx.forgetDeletedItems(null, "forget"));
		tx.commit();
		a.endTransaction();
		Fixtures.awaitSize(heard, 2);
		synchronized (heard) {
			assertTrue(heard.containsAll(Arrays.asList("started", "finished")));
		}
	}

	@Test
	void anItemEditedOnBothSidesConvergesToTheLaterEdit() throws Exception {
		Transaction tx = Fixtures.begin(a);
		tx.setPropertyAsString(find(tx, "parent", "x"), "v", "from A");
		tx.commit();
		a.endTransaction();
		// The pause gives B's edit a later time than A's, so both sides end with "from B".
		Thread.sleep(20);
		tx = Fixtures.begin(b);
		tx.setPropertyAsString(find(tx, "parent", "x"), "v", "from B");
		tx.commit();
		b.endTransaction();

		a.syncWithInprocPeer(b, null, 1);
		for (Database db : new Database[] { a, b }) {
			tx = Fixtures.begin(db);
			assertEquals("from B", tx.getPropertyAsString(find(tx, "parent", "x"), "v"));
			db.endTransaction();
		}
		assertSameTrees(a, b);
		// The modification times are recorded, then the sync runs the other way; a's time for x
		// must stay the same.
		List<Long> times = new ArrayList<Long>();
		for (Database db : new Database[] { a, b }) {
			tx = Fixtures.begin(db);
			times.add(tx.getModificationTime(find(tx, "parent", "x")));
			db.endTransaction();
		}
		b.syncWithInprocPeer(a, null, 1);
		assertSameTrees(a, b);
		tx = Fixtures.begin(a);
		assertEquals(times.get(0), tx.getModificationTime(find(tx, "parent", "x")));
		a.endTransaction();
	}

	@Test
	void syncThroughTheFolderOpensAndClosesThePeer() throws Exception {
		// b is logged out so that syncWithLocalPeer opens its folder by file URI; logging in
		// afterwards succeeds and shows the synced item.
		b.logOut(2000);
		Fixtures.add(a, null, "through folder");
		a.syncWithLocalPeer(new File(tmp, "b").toURI().toString(), null, 1);
		b.logIn(Fixtures.PASSWORD, false);
		Transaction tx = Fixtures.begin(b);
		assertNotNull(find(tx, "through folder"));
		b.endTransaction();
		assertSameTrees(a, b);
		b.logOut(2000);

		Fixtures.add(a, null, "still here");
		// A folder with no database raises NoDatabaseException, and a keeps its committed item and
		// stays logged in.
		assertThrows(NoDatabaseException.class,
				() -> a.syncWithLocalPeer(new File(tmp, "nothing").toURI().toString(), null, 1));
		tx = Fixtures.begin(a);
		assertNotNull(find(tx, "still here"));
		a.endTransaction();
		assertTrue(a.isLoggedInLocally());
	}

	@Test
	void aDeleteWinsOverAConcurrentEditAndTheLaterOfTwoEditsWins() throws Exception {
		Transaction tx = Fixtures.begin(b);
		tx.setPropertyAsString(find(tx, "parent", "x"), "v", "edited on B");
		tx.setPropertyAsString(find(tx, "other"), "v", "earlier on B");
		tx.commit();
		b.endTransaction();
		// A's delete and edit come after B's edits, so after the sync x is gone on both sides and
		// other holds A's value.
		Thread.sleep(20);
		tx = Fixtures.begin(a);
		tx.deleteItem(find(tx, "parent", "x"));
		tx.setPropertyAsString(find(tx, "other"), "v", "later on A");
		tx.commit();
		a.endTransaction();

		a.syncWithInprocPeer(b, null, 1);
		for (Database db : new Database[] { a, b }) {
			tx = Fixtures.begin(db);
			assertEquals(Arrays.asList("y"), names(tx, find(tx, "parent")));
			assertEquals("later on A", tx.getPropertyAsString(find(tx, "other"), "v"));
			db.endTransaction();
		}
	}
}
