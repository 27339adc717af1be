/*
 * Tests the item tree inside one open transaction of a newly created database: ordering, moves,
 * lookups by name and id, shallow and deep copies, comparison, deletion, properties, mixins, times
 * and license properties. Before each test a database is created in a JUnit temporary folder and a
 * transaction is begun on it. After each test that transaction is ended and the database logged
 * out. Tests commit several times on the same tx and keep using it, so a commit leaves the
 * transaction open.
 */
package com.fensalix.db;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.exceptions.PathNotFoundException;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemsTest {

	@TempDir
	File tmp;
	/**
	 * Both db and tx are made anew for each test, and the after-each hook ends them, so a test
	 * never ends the transaction itself.
	 */
	Database db;
	Transaction tx;
	Object root;

	@BeforeEach
	void open() throws Exception {
		db = Fixtures.create(new File(tmp, "db"));
		tx = Fixtures.begin(db);
		root = tx.getRootItem();
	}

	@AfterEach
	void close() throws Exception {
		// The transaction is ended before logging out, the same order every test in these files
		// keeps.
		db.endTransaction();
		db.logOut(2000);
	}

	private List<String> names(Object parent) throws Exception {
		List<String> names = new java.util.ArrayList<String>();
		for (Object o : tx.getItemsAsList(parent)) {
			names.add(tx.getName(o));
		}
		return names;
	}

	@Test
	void orderMoveAndLookUp() throws Exception {
		Object a = tx.addItem(root, null, "a");
		Object b = tx.addItem(root, null, "b");
		Object c = tx.addItem(root, null, "c");
		UniqueID forced = UniqueID.createNewUUID();
		Object child = tx.addItem(a, "t:x", "child", forced);
		assertEquals(forced, tx.getUniqueID(child));
		// A UniqueID rebuilt from its two 64-bit halves must equal the original.
		assertEquals(forced, UniqueID.deserialize(forced.getMostSignificantBits(), forced.getLeastSignificantBits()));
		// A generated id compares above the null id, with a result of exactly 1.
		assertEquals(1, forced.compareTo(UniqueID.createNull()));
		tx.insertItem(root, c, a, true);
		assertEquals(Arrays.asList("c", "a", "b"), names(root));
		// Appending an item that is already a child moves it to the end, so c ends at index 2.
		tx.appendItem(root, c);
		assertEquals(Arrays.asList("a", "b", "c"), names(root));
		assertEquals(2, tx.getIndexOf(root, c));
		// Appending under another parent reparents child from a to b.
		tx.appendItem(b, child);
		assertSame(b, tx.getParentItem(child));
		assertNull(tx.getParentItem(root));
		assertSame(child, tx.getItemByUUID(b, forced));
		// getItemByUUID looks only at direct children, so from root it misses child, while the
		// recursive form finds it.
		assertNull(tx.getItemByUUID(root, forced));
		assertSame(child, tx.getItemByUUIDRecursive(root, forced));
		// A missing name throws rather than returning null.
		assertThrows(PathNotFoundException.class, () -> tx.getItemByName(root, "none"));
		UniqueID other = UniqueID.createNewUUID();
		tx.setUniqueID(child, other);
		assertSame(child, tx.getItemByUUIDRecursive(root, other));
		// After a commit the transaction stays usable, and a later move marks it dirty again.
		tx.commit();
		tx.insertItem(root, child, a, false);
		assertTrue(tx.isDirty());
		assertEquals(Arrays.asList("a", "child", "b", "c"), names(root));
		tx.commit();
		assertEquals(Arrays.asList("a", "child", "b", "c"), names(tx.getRootItem()));
	}

	@Test
	void copyCompareAndChangedItems() throws Exception {
		Object a = tx.addItem(root, "t:doc", "a");
		tx.setPropertyAsString(a, "s", "x");
		tx.setPropertyAsLong(a, "l", 7);
		tx.setPropertyAsBoolean(a, "b", true);
		Calendar when = Calendar.getInstance();
		tx.setPropertyAsDate(a, "d", when);
		tx.setPropertyAsUniqueID(a, "u", UniqueID.createNewUUID());
		tx.addMixin(a, "m:one");
		tx.addItem(a, null, "kid");
		// Only a is reported, though kid was also added beneath it.
		assertEquals(Arrays.asList(a), tx.getItemsWithChangedProperties());
		// A shallow copy keeps the primary type and mixins but no children; copyItemDeep also
		// brings kid along.
		Object copy = tx.copyItem(root, a);
		assertEquals("t:doc", tx.getPrimaryType(copy));
		assertTrue(tx.hasMixin(copy, "m:one"));
		assertEquals(0, tx.getItemsAsList(copy).size());
		// a and its shallow copy differ, so compareItems throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> tx.compareItems(a, tx, copy));
		Object deep = tx.copyItemDeep(root, a);
		assertEquals(1, tx.getItemsAsList(deep).size());
		// Once a holds a value set through setPropertyValues, copyItem refuses it.
		tx.setPropertyValues(a, "multi", new Object[] { "x" }, 1);
		assertThrows(IllegalStateException.class, () -> tx.copyItem(root, a));
		Object x = tx.addItem(root, null, "same");
		Object y = tx.addItem(root, null, "same");
		tx.setPropertyAsString(x, "k", "v");
		tx.setPropertyAsString(y, "k", "v");
		// Two items with the same name and equal properties pass silently; changing one value
		// makes the comparison throw.
		tx.compareItems(x, tx, y);
		tx.setPropertyAsString(y, "k", "w");
		assertThrows(IllegalStateException.class, () -> tx.compareItems(x, tx, y));
		tx.commit();
		// A commit clears the list of changed items.
		assertTrue(tx.getItemsWithChangedProperties().isEmpty());
	}

	@Test
	void deleteLeavesGhostsThatForgetRemoves() throws Exception {
		Object a = tx.addItem(root, null, "a");
		tx.addItem(a, null, "inner");
		Object b = tx.addItem(root, null, "b");
		tx.commit();
		// Deleting hides a at once but leaves records for a and inner: the first forget removes
		// both, and a second finds nothing.
		tx.deleteItem(a);
		tx.commit();
		assertEquals(Arrays.asList("b"), names(root));
		assertEquals(2, tx.forgetDeletedItems(null, "forget"));
		assertEquals(0, tx.forgetDeletedItems(null, "forget"));
		// annihilateItem leaves no record, and after the commit the handle b counts as disposed.
		tx.annihilateItem(b);
		tx.commit();
		assertTrue(Transaction.isDisposed(b));
		assertEquals(0, tx.getItemsAsList(root).size());
		// The root item can be neither deleted nor annihilated.
		assertThrows(IllegalArgumentException.class, () -> tx.deleteItem(root));
		assertThrows(IllegalArgumentException.class, () -> tx.annihilateItem(root));
	}

	@Test
	void propertyRulesAndMixins() throws Exception {
		Object a = tx.addItem(root, null, "a");
		// Each of these names is rejected for both writing and querying.
		for (String reserved : new String[] { "jlc:x", "jcr:uuid", "M:dm" }) {
			assertThrows(IllegalArgumentException.class, () -> tx.setPropertyAsString(a, reserved, "v"));
			assertThrows(IllegalArgumentException.class, () -> tx.hasProperty(a, reserved));
		}
		assertFalse(tx.hasProperty(a, "s"));
		// For an absent property, the string getter gives null, the text getter an empty string,
		// and the long getter throws.
		assertNull(tx.getPropertyAsString(a, "s"));
		assertEquals("", tx.getPropertyAsText(a, "s"));
		assertThrows(PathNotFoundException.class, () -> tx.getPropertyAsLong(a, "s"));
		tx.setPropertyAsString(a, "s", "12");
		assertTrue(tx.hasProperty(a, "s"));
		// A string holding digits reads back as a long; its type code is 1, while an unknown name
		// gives 0.
		assertEquals(12, tx.getPropertyAsLong(a, "s"));
		assertEquals(1, tx.getPropertyType(a, "s"));
		assertEquals(0, tx.getPropertyType(a, "missing"));
		assertEquals(Arrays.asList("s"), tx.getProperyNames(a));
		assertEquals(0, tx.getMixins(a).length);
		// mix:referenceable is not listed as a mixin, and removing it leaves the list unchanged
		// while a keeps its id.
		assertFalse(tx.hasMixin(a, "mix:referenceable"));
		tx.addMixin(a, "m:one");
		tx.addMixin(a, "m:two");
		// Mixins come back in the order they were added.
		assertArrayEquals(new String[] { "m:one", "m:two" }, tx.getMixins(a));
		tx.removeMixin(a, "m:one");
		tx.removeMixin(a, "mix:referenceable");
		assertArrayEquals(new String[] { "m:two" }, tx.getMixins(a));
		assertNotNull(tx.getUniqueID(a));
	}

	@Test
	void timesCountsAndLicenseProperties() throws Exception {
		long before = System.currentTimeMillis();
		Object a = tx.addItem(root, null, "a");
		tx.commit();
		// The item's modification time is no earlier than the start of the test, and the database
		// was created before it in setup.
		assertTrue(tx.getModificationTime(a) >= before);
		assertTrue(tx.getDatabaseCreationTime() <= before);
		// A database that has never synced knows one replica.
		assertEquals(1, tx.getKnownReplicaCount());
		int count = tx.getItemCountEstimate();
		tx.addItem(root, null, "b");
		tx.commit();
		// Adding one item raises the estimate by exactly one.
		assertEquals(count + 1, tx.getItemCountEstimate());
		// License properties throw while absent, read back after commit, and are not among root's
		// property names.
		assertThrows(PathNotFoundException.class, () -> tx.getLicensePropertyAsLong("seats"));
		tx.setLicensePropertyAsLong("seats", 5);
		tx.commit();
		assertEquals(5, tx.getLicensePropertyAsLong("seats"));
		assertFalse(tx.getProperyNames(root).contains("seats"));
	}
}
