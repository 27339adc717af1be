package com.fensalix.db;

import com.fensalix.db.exceptions.DataException;
import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;

import java.util.List;

/**
 * Database calls these hooks inside its transactions: initApp on login or create,
 * initAndUpgradeApp on upgrade, repair after the manager's own repair.
 */
public interface IAppInitializer {
	/** Called after a transaction is started after a call to {@link Database#logIn(Object, boolean)}
	 * 
	 * It should initialize all the needed structure in the empty/new database and return.
	 * 
	 * NOTE: This item is local to only this device. Any changes will not be propagated. You should make no assumption about the existence 
	 * or non-existence of any items in the database or any of their content.
	 * 
	 * @throws UnsupportedDatabaseVersionException 
	 * @throws DatabaseNeedsToBeUpgraded */
	void initApp(Transaction tx, IProgressMonitor monitor) throws DataException, UnsupportedDatabaseVersionException, DatabaseNeedsToBeUpgraded;
	
	/** It should initialize all the destination structure and return.
	 * 
	 * NOTE: see {@link IAppInitializer#initApp(Transaction, IProgressMonitor)}
	 * @throws UnsupportedDatabaseVersionException */
	void initAndUpgradeApp(Transaction tx, IProgressMonitor monitor, String commitMessage) throws DataException, UnsupportedDatabaseVersionException;
	
	/**
	 * Runs in the same transaction as the manager's repair, after it; if either throws, everything
	 * is rolled back.
	 */
	void repair(List<String> affectedItemIds, Transaction tx, IProgressMonitor monitor, String commitMessage) throws DataException;
	
	/** Should throw if the type with the given name
	 * cannot be found or is incompatible
	 */
	void checkTypeCompatibility(Transaction tx,Object inst, String typeName) throws DataException;
	
	/**
	 * Should initialize the given item with default values.
	 * 
	 * NOTE: see {@link IAppInitializer#initApp(Transaction, IProgressMonitor)}
	 */
	void initNewItem(Transaction tx, Object inst) throws DataException;

	/**
	 * The transaction is passed so the check can read the current items.
	 */
	boolean canDeleteItem(Transaction transaction, Object item) throws DataException;
	
	int getSyncInteropVersion();
	boolean shouldCopyPropertyWithName(String propName);
	
}
