/*
 * Tests whole-database operations on a folder: changing the password, backup and restore into a
 * second folder, deletion, repair, and upgrading a store written directly through the lordevio
 * API. A store built that way is refused at login until upgrade runs, after which its items read
 * through a Transaction like any others. Each test makes its databases under a JUnit temporary
 * folder and logs them out itself.
 */
package com.fensalix.db;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.LoginException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lordevio.DatabaseSession;
import lordevio.DatabaseStore;
import lordevio.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

	@TempDir
	File tmp;

	@Test
	void changePasswordAcceptsOnlyTheOldOneAndThenOnlyTheNewOne() throws Exception {
		Database db = Fixtures.create(new File(tmp, "db"));
		// A wrong old password gives false and changes nothing; after a successful change, the old
		// password fails with LoginException.
		assertFalse(db.changePassword("not it", "new"));
		assertTrue(db.changePassword(Fixtures.PASSWORD, "new password"));
		db.logOut(2000);
		assertThrows(LoginException.class, () -> db.logIn(Fixtures.PASSWORD, false));
		db.logIn("new password", false);
		db.logOut(2000);
	}

	@Test
	void backupRestoresIntoAnotherFolderWithANewReplicaId() throws Exception {
		Database db = Fixtures.create(new File(tmp, "db"));
		Fixtures.add(db, null, "kept");
		Database copy = Fixtures.copyOf(db, tmp, "copy", null);
		// Restoring leaves no backup.was file in the new folder.
		assertFalse(new File(tmp, "copy/backup.was").exists());
		Transaction tx = Fixtures.begin(copy);
		assertEquals("kept", tx.getName(tx.getItemAtIndex(tx.getRootItem(), 0)));
		tx.addItem(tx.getRootItem(), null, "new");
		tx.commit();
		// After a commit on the restored copy it knows two replicas, while the source, even after
		// its own later commit, still knows one.
		assertEquals(2, tx.getKnownReplicaCount());
		copy.endTransaction();
		copy.logOut(2000);
		Fixtures.add(db, null, "other");
		tx = Fixtures.begin(db);
		assertEquals(1, tx.getKnownReplicaCount());
		db.endTransaction();
		db.logOut(2000);
	}

	@Test
	void deleteDatabaseRemovesTheFolder() throws Exception {
		File dir = new File(tmp, "db");
		Database db = Fixtures.create(dir);
		db.deleteDatabase();
		assertFalse(dir.exists());
		// After deletion, isExisting reports false as well.
		assertFalse(db.isExisting());
	}

	@Test
	void repairRunsBothPhases() throws Exception {
		Database db = Fixtures.create(new File(tmp, "db"));
		Fixtures.add(db, null, "a");
		List<String> tasks = new ArrayList<String>();
		IProgressMonitor monitor = new IProgressMonitor() {
			public void beginTask(String msg, int total) { tasks.add(msg); }
			public void worked(int i) { }
			public void done() { }
		};
		List<String> result = new ArrayList<String>();
		// The first task name is built from the message passed in, "repair 1/2", and
		// Fixtures.repair adds its marker to result, so its step ran too.
		db.repair(result, monitor, "repair", "repaired");
		assertEquals("repair 1/2", tasks.get(0));
		assertEquals(List.of("app repair ran"), result);
		db.logOut(2000);
	}

	@Test
	void formatOneStoreNeedsUpgradeAndThenOpens() throws Exception {
		File dir = new File(tmp, "old");
		DatabaseStore store = new DatabaseStore(dir);
		// The store is written by hand with the session and node API, and only saved and closed
		// before Database opens the same folder.
		DatabaseSession session = store.create(Fixtures.PASSWORD, 30000, 1, (short) 256);
		Node root = session.getRootItem();
		Node repository = root.addNode("jlc:sys").addNode("jlc:repository");
		repository.addMixin("mix:referenceable");
		repository.setProperty("jlc:rev", 7L);
		Node user = root.addNode("jlc:data").addNode("jlc:localuser");
		user.addNode("jlc:appdata");
		Node folders = user.addNode("jlc:userdata").addNode("jla:folders");
		folders.setProperty("jlc:mt", 1000L);
		folders.setProperty("jlc:rev", 1L);
		Node item = folders.addNode("Old item");
		item.addMixin("mix:referenceable");
		item.setProperty("title", "from format 1");
		item.setProperty("jlc:mt", 2000L);
		item.setProperty("jlc:crt", 1500L);
		item.setProperty("jlc:rev", 2L);
		session.save();
		store.close();

		Database db = new Database(new Fixtures(), null);
		db.init(dir);
		// Login refuses with DatabaseNeedsToBeUpgraded and leaves the database logged out; upgrade
		// then converts it using the same password.
		assertThrows(DatabaseNeedsToBeUpgraded.class, () -> db.logIn(Fixtures.PASSWORD, false));
		assertFalse(db.isLoggedInLocally());
		db.upgrade(Fixtures.PASSWORD, false, null, "upgrade", "upgraded");
		db.logOut(2000);
		db.logIn(Fixtures.PASSWORD, false);
		Transaction tx = Fixtures.begin(db);
		// After the upgrade, jla:folders is reached by name straight from root, and the old item
		// keeps its title and takes its jlc:mt value, 2000, as its modification time.
		Object migrated = tx.getItemByName(tx.getItemByName(tx.getRootItem(), "jla:folders"), "Old item");
		assertEquals("from format 1", tx.getPropertyAsString(migrated, "title"));
		assertEquals(2000, tx.getModificationTime(migrated));
		db.endTransaction();
		db.logOut(2000);
	}
}
