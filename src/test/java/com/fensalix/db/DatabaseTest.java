/*
 * JUnit 5 tests against a database in a fresh temporary directory. They check that items and typed
 * properties are read back after logout and login, and that the stored file contains none of the
 * written text. They also check the refusal of bad credentials and of a missing database, nesting,
 * rollback and bulk mode with the listener events they raise, and a write lock that belongs to one
 * thread. Fixtures.create leaves the database logged in, which is why the second test logs out
 * first.
 */
package com.fensalix.db;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.exceptions.DatabaseLockedException;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.NoDatabaseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

	@TempDir
	File tmp;

	@Test
	void createAddLogOutLogInReadsEverythingBackAndStoresNoPlainText() throws Exception {
		File dir = new File(tmp, "db");
		Database db = Fixtures.create(dir);
		assertTrue(db.isExisting());
		assertEquals(dir, db.getStorageDir());
		UniqueID ref = UniqueID.createNewUUID();
		Calendar date = Calendar.getInstance();
		// A fixed instant, compared through getTimeInMillis when it is read back.
		date.setTimeInMillis(1234567890000L);
		byte[] blob = "binary-payload-Zebra".getBytes(StandardCharsets.UTF_8);

		Transaction tx = Fixtures.begin(db);
		Object folder = tx.addItem(tx.getRootItem(), "my:folder", "Folder");
		Object item = tx.addItem(folder, null, "Item");
		tx.setPropertyAsString(item, "title", "Marmalade-Secret");
		tx.setPropertyAsLong(item, "count", 42);
		tx.setPropertyAsBoolean(item, "done", true);
		tx.setPropertyAsDate(item, "when", date);
		tx.setPropertyAsUniqueID(item, "ref", ref);
		// The last argument is the type code; getPropertyType returns 2 for blobs after the round
		// trip.
		tx.setPropertyValues(item, "blobs", new Object[] { blob, new byte[] { 1, 2, 3 } }, 2);
		tx.setPropertyValues(item, "tags", new Object[] { "a", "b" }, 1);
		tx.addMixin(item, "my:mixin");
		// The uid is read before commit, to check that it survives logout and login unchanged.
		UniqueID uid = tx.getUniqueID(item);
		tx.commit();
		db.endTransaction();
		db.logOut(2000);
		assertFalse(db.isLoggedInLocally());

		byte[] file = Files.readAllBytes(new File(dir, "repo.srd").toPath());
		// ISO_8859_1 maps every byte to one character, so no byte fails to decode and a search
		// finds any plain copy of the strings.
		String text = new String(file, StandardCharsets.ISO_8859_1);
		assertFalse(text.contains("Marmalade-Secret"));
		assertFalse(text.contains("binary-payload"));
		assertFalse(text.contains("Folder"));

		db.logIn(Fixtures.PASSWORD, false);
		assertTrue(db.isLoggedInLocally());
		tx = Fixtures.begin(db);
		folder = tx.getItemByName(tx.getRootItem(), "Folder");
		assertEquals("my:folder", tx.getPrimaryType(folder));
		// Index 0 is the only child added under the folder.
		item = tx.getItemAtIndex(folder, 0);
		assertEquals("Item", tx.getName(item));
		assertEquals(uid, tx.getUniqueID(item));
		assertEquals("Marmalade-Secret", tx.getPropertyAsString(item, "title"));
		assertEquals(42, tx.getPropertyAsLong(item, "count"));
		assertTrue(tx.getPropertyAsBoolean(item, "done"));
		assertEquals(date.getTimeInMillis(), tx.getPropertyAsDate(item, "when").getTimeInMillis());
		assertEquals(ref, tx.getPropertyAsUniqueID(item, "ref"));
		Object[] blobs = tx.getPropertyValues(item, "blobs");
		assertArrayEquals(blob, (byte[]) blobs[0]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) blobs[1]);
		assertArrayEquals(new Object[] { "a", "b" }, tx.getPropertyValues(item, "tags"));
		assertEquals(2, tx.getPropertyType(item, "blobs"));
		assertArrayEquals(new String[] { "my:mixin" }, tx.getMixins(item));
		// Both sides go into TreeSets, so order does not matter; the names must be exactly the
		// seven set above, without the mixin.
		assertEquals(new java.util.TreeSet<String>(Arrays.asList("title", "count", "done", "when", "ref", "blobs", "tags")),
				new java.util.TreeSet<String>(tx.getProperyNames(item)));
		db.endTransaction();
		db.logOut(2000);
	}

	@Test
	void wrongCredentialsAndMissingDatabaseAreRefused() throws Exception {
		File dir = new File(tmp, "db");
		Database db = Fixtures.create(dir);
		db.logOut(2000);
		assertThrows(LoginException.class, () -> db.logIn("wrong", false));
		assertFalse(db.isLoggedInLocally());
		// A credential given as bytes is refused too.
		assertThrows(LoginException.class, () -> db.logIn(new byte[32], false));
		db.logIn(Fixtures.PASSWORD, false);
		assertTrue(db.isLoggedInLocally());
		db.logOut(2000);

		// A directory with nothing in it: isExisting is false and logIn throws
		// NoDatabaseException.
		Database empty = new Database(new Fixtures(), null);
		empty.init(new File(tmp, "nothing"));
		assertFalse(empty.isExisting());
		assertThrows(NoDatabaseException.class, () -> empty.logIn(Fixtures.PASSWORD, false));
	}

	@Test
	void nestedTransactionsShareOneAndRollbackDiscards() throws Exception {
		Database db = Fixtures.create(new File(tmp, "db"));
		List<String> heard = new ArrayList<String>();
		db.addListener(new DatabaseListenerAdapter() {
			public void transactionCommitted() { heard.add("committed"); }
			public void transactionRolledBack() { heard.add("rolledBack"); }
			public void propertyChanged(PropertyChangedEvent e) { heard.add("property"); }
			public void structureChanged(TransactionEvent e) { heard.add("structure"); }
			public void writeLockUnlocked() { heard.add("unlocked"); }
			public void loggingOut() { heard.add("loggingOut"); }
			public void loggedOut(boolean remote) { heard.add("loggedOut"); }
			public void loggedIn(boolean remote) { heard.add("loggedIn"); }
		});
		Transaction outer = Fixtures.begin(db);
		// On the same thread the second begin returns the same transaction, so depth goes 1 then
		// 2; endTransaction returns the depth left, 1 here and 0 at the second end.
		Transaction inner = db.tryBeginTransaction(LockingReason.UI_EDIT_ITEM);
		assertSame(outer, inner);
		Object item = inner.addItem(inner.getRootItem(), null, "kept");
		inner.setPropertyAsString(item, "p", "v");
		assertTrue(inner.isDirty(item));
		assertEquals(1, db.endTransaction());
		outer.commit();
		// Commit clears the dirty state that isDirty reported before.
		assertFalse(outer.isDirty());
		Object gone = outer.addItem(outer.getRootItem(), null, "dropped");
		assertTrue(outer.isNew(gone));
		// Rollback drops "dropped", so the read below finds only "kept", and that item is no
		// longer new.
		outer.rollback();
		assertEquals(0, db.endTransaction());
		assertTrue(heard.containsAll(Arrays.asList("committed", "rolledBack", "property", "structure", "unlocked")));

		Transaction read = db.beginReadTransaction(LockingReason.UI_RENDERING, 100);
		List<Object> items = read.getItemsAsList(read.getRootItem());
		assertEquals(1, items.size());
		assertFalse(read.isNew(items.get(0)));
		assertEquals(0, db.endReadTransaction());
		Transaction bulk = Fixtures.begin(db);
		bulk.beginBulkMode();
		// Events are cleared after bulk mode starts, so only events from addItem onward count; the
		// structure event arrives only at endBulkMode.
		heard.clear();
		bulk.addItem(bulk.getRootItem(), null, "quiet");
		assertFalse(heard.contains("structure"));
		bulk.endBulkMode();
		assertTrue(heard.contains("structure"));
		bulk.commit();
		db.endTransaction();
		heard.clear();
		db.logOut(2000);
		db.logIn(Fixtures.PASSWORD, false);
		// Logout reports loggingOut, a write unlock and loggedOut; login reports a commit and a
		// write unlock before loggedIn.
		assertEquals(Arrays.asList("loggingOut", "unlocked", "loggedOut", "committed", "unlocked", "loggedIn"), heard);
		db.logOut(2000);
	}

	@Test
	void lockBelongsToOneThreadAndTimesOutForOthers() throws Exception {
		Database db = Fixtures.create(new File(tmp, "db"));
		// The main thread keeps this write lock open until the endTransaction below.
		Fixtures.begin(db);
		long start = System.currentTimeMillis();
		DatabaseLockedException e = CompletableFuture.supplyAsync(() -> {
			try {
				db.beginTransaction(LockingReason.UI_EDIT_ITEM, 300);
				return null;
			} catch (DatabaseLockedException locked) {
				return locked;
			} catch (Exception other) {
				throw new RuntimeException(other);
			}
		}).get();
		// The elapsed time shows that the other thread waited its full 300 ms before giving up.
		assertTrue(System.currentTimeMillis() - start >= 300);
		// The exception holds the reason of the thread that owns the lock and, separately, the
		// reason of the request it refused.
		assertEquals(LockingReason.USER_COMMAND, e.reason);
		assertEquals(LockingReason.UI_EDIT_ITEM, e.lockingRequestReason);
		// tryBeginTransaction does not wait; while the lock is held it fails at once.
		Exception immediate = CompletableFuture.supplyAsync(() -> {
			try {
				db.tryBeginTransaction(LockingReason.UI_EDIT_ITEM);
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}).get();
		assertInstanceOf(DatabaseLockedException.class, immediate);
		db.endTransaction();
		// Once the write lock is released, another thread can take and release a read lock.
		Transaction other = CompletableFuture.supplyAsync(() -> {
			try {
				Transaction t = db.beginReadTransaction(LockingReason.UI_RENDERING, 100);
				db.endReadTransaction();
				return t;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}).get();
		assertNotNull(other);
		// With no transaction left on this thread, another end throws.
		assertThrows(IllegalStateException.class, () -> db.endTransaction());
		db.logOut(2000);
	}
}
