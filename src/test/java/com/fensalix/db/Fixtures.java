package com.fensalix.db;

import example.Example;

import java.io.File;
import java.util.List;

/** The caller's part for the tests, and helpers to make databases. */
public class Fixtures extends Example.PlainInitializer {

	public static final String PASSWORD = "correct horse";

	@Override
	public void repair(List<String> affectedItemIds, Transaction tx, IProgressMonitor monitor, String commitMessage) {
		affectedItemIds.add("app repair ran");
	}

	/** Waits up to two seconds for events that listeners hear on other threads. */
	public static void awaitSize(List<String> heard, int size) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (heard) {
				if (heard.size() >= size) {
					return;
				}
			}
			Thread.sleep(10);
		}
	}

	public static Database create(File dir) throws Exception {
		Database db = new Database(new Fixtures(), null);
		db.init(dir);
		db.createNewDatabaseAndLogIn(PASSWORD, false);
		return db;
	}

	public static Database open(File dir, IKeyManagerProvider keys) throws Exception {
		Database db = new Database(new Fixtures(), keys);
		db.init(dir);
		db.logIn(PASSWORD, false);
		return db;
	}

	/** A copy of db, made as a user makes one: backup, then restore into another folder. */
	public static Database copyOf(Database db, File work, String name, IKeyManagerProvider keys) throws Exception {
		File zip = new File(work, name + ".zip");
		db.backup(zip.getAbsolutePath());
		Database copy = new Database(new Fixtures(), keys);
		copy.init(new File(work, name));
		copy.restoreBackup(zip);
		copy.logIn(PASSWORD, false);
		return copy;
	}

	public static Transaction begin(Database db) throws Exception {
		return db.beginTransaction(LockingReason.USER_COMMAND);
	}

	public static Object add(Database db, Object parent, String name) throws Exception {
		Transaction tx = begin(db);
		try {
			Object item = tx.addItem(parent == null ? tx.getRootItem() : parent, null, name);
			tx.commit();
			return item;
		} finally {
			db.endTransaction();
		}
	}
}
