/*
 * The main method drives a Database through the order its calls need: init on a directory, create
 * and log in, one write transaction that commits, log out, log in with the same password, one
 * transaction that only reads, log out, and finally deleteDatabase. Each transaction is ended in a
 * finally block, so a failure inside it still ends the transaction before the next login step.
 * PlainInitializer supplies every hook the database asks for, with empty bodies and fixed answers.
 */
package example;

import com.fensalix.db.Database;
import com.fensalix.db.IAppInitializer;
import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.LockingReason;
import com.fensalix.db.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Creates a database in a temporary folder, adds items, logs out, logs in again and prints what it
 * reads back.
 */
public class Example {

	/** The caller's part: no types to check, nothing to initialise. */
	public static class PlainInitializer implements IAppInitializer {
		public void initApp(Transaction tx, IProgressMonitor monitor) {
		}
		public void initAndUpgradeApp(Transaction tx, IProgressMonitor monitor, String commitMessage) {
		}
		public void repair(List<String> affectedItemIds, Transaction tx, IProgressMonitor monitor, String commitMessage) {
		}
		public void checkTypeCompatibility(Transaction tx, Object inst, String typeName) {
		}
		public void initNewItem(Transaction tx, Object inst) {
		}
		/**
		 * Answers true for every item and every property name, and always reports interop version
		 * 1.
		 */
		public boolean canDeleteItem(Transaction transaction, Object item) {
			return true;
		}
		public int getSyncInteropVersion() {
			return 1;
		}
		public boolean shouldCopyPropertyWithName(String propName) {
			return true;
		}
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(Files.createTempDirectory("example").toFile(), "db");
		Database db = new Database(new PlainInitializer(), null);
		db.init(dir);
		// The password given here is the one that logIn must repeat below.
		db.createNewDatabaseAndLogIn("secret", false);

		Transaction tx = db.beginTransaction(LockingReason.USER_COMMAND);
		try {
			Object root = tx.getRootItem();
			// Passing null gives no type name; the test passes one such as my:folder.
			Object folder = tx.addItem(root, null, "Recipes");
			Object item = tx.addItem(folder, null, "Pancakes");
			tx.setPropertyAsString(item, "title", "Pancakes");
			tx.setPropertyAsLong(item, "servings", 4);
			// Commit comes before endTransaction, so the additions are in place when the session
			// is logged out.
			tx.commit();
		} finally {
			db.endTransaction();
		}
		db.logOut(2000);

		db.logIn("secret", false);
		tx = db.beginTransaction(LockingReason.USER_COMMAND);
		try {
			// With the data written above, this prints Recipes and then "  Pancakes:
			// title=Pancakes, servings=4".
			for (Object folder : tx.getItemsAsList(tx.getRootItem())) {
				System.out.println(tx.getName(folder));
				for (Object item : tx.getItemsAsList(folder)) {
					System.out.println("  " + tx.getName(item) + ": title=" + tx.getPropertyAsString(item, "title")
							+ ", servings=" + tx.getPropertyAsLong(item, "servings"));
				}
			}
		} finally {
			db.endTransaction();
		}
		db.logOut(2000);
		// Deletion comes after the last logOut, once no session is open.
		db.deleteDatabase();
	}

}
