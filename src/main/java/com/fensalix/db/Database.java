/*
 * Binds the database to a storage directory, opens password- or key-based sessions on it, and runs
 * the app initializer in a transaction on every login, creation or upgrade. init must run first,
 * since most public methods fail through ensureInitialized without storage, and a login must set
 * manager before transactions, sync or backup can work. Transactions are reference counted: all
 * begin calls share one activeTransaction, and the matching end call that brings its count to zero
 * closes it. Sync runs against an in-process peer, a peer directory or a network connection, and
 * backup and restore go through zip files plus a mark file that the next login consumes.
 */
package com.fensalix.db;

import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.DataException;
import com.fensalix.db.exceptions.DatabaseLockedException;
import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.NoDatabaseException;
import com.fensalix.db.exceptions.NotLoggedInException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.StorageIOException;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import lordevio.AbstractDatabase;
import lordevio.DatabaseManager;
import lordevio.DatabaseProvider;
import lordevio.DatabaseSession;
import lordevio.DatabaseStore;
import lordevio.DbSyncStore;
import lordevio.RetryingStorage;
import lordevio.SyncConnection;
import lordevio.SyncEndpoint;
import lordevio.SyncEngine;
import lordevio.SyncServer;

public final class Database extends AbstractDatabase {
	/**
	 * Lets the sync server reach this Database without holding a direct reference to it.
	 */
	private class OwnDatabaseProvider implements DatabaseProvider {
		public Database provideDatabase() {
			return Database.this;
		}
	}
	/**
	 * Forwards the sync server's session start and end to this database's listeners; server-side
	 * sessions report isLocked as true, while syncWith reports false.
	 */
	private class SyncLockListener implements SyncServer.SyncServerListener {
		public void syncStarted() {
			notifySyncSessionStarted(true);
		}
		public void syncFinished() {
			notifySyncSessionFinished();
		}
	}
	/**
	 * The three values below are passed only to storage.create when a new database is made.
	 */
	private static final int KEY_DERIVATION_ITERATIONS = 30000;
	private static final int DATABASE_FORMAT_VERSION = 1;
	private static final short KEY_SIZE_BITS = 256;
	/**
	 * Written after a restore; if it is present at the next login, completeRestore
	 * regenerates the id and removes it.
	 */
	private static final String BACKUP_MARK_FILE_NAME = "backup.was";
	/**
	 * Chunk size for both the read buffer and the output buffer in unzipTo.
	 */
	private static final int BUFFER_SIZE = 2048;

	private SyncServer syncService;
	private DatabaseStore storage;
	/**
	 * Set when a session is opened, passed into each new Transaction and reported to listeners on
	 * login and logout.
	 */
	private boolean loggedInRemotely;
	/**
	 * The single shared transaction, or null when none is open; tryLogOut refuses to close storage
	 * while it is set.
	 */
	private Transaction activeTransaction;

	/**
	 * The peer made in syncWithLocalPeer passes null for keyManagerProvider.
	 */
	public Database(IAppInitializer ai, IKeyManagerProvider keyManagerProvider) {
		initializer = ai;
		syncService = new SyncServer(new OwnDatabaseProvider(), keyManagerProvider);
		syncService.addListener(new SyncLockListener());
	}
	/**
	 * Any open session is logged out before the store is replaced, so a session on the old
	 * directory never outlives the switch.
	 */
	public void init(File dbDir) throws DatabaseLockedException {
		if (dbDir == null) {
			throw new IllegalArgumentException("db location cannot be null");
		}
		lock(LockingReason.USER_COMMAND);
		try {
			if (manager != null) {
				logOut(2000);
			}
			storage = new DatabaseStore(dbDir);
		}
		finally {
			unlockWrite();
		}
	}
	public File getStorageDir() throws DatabaseLockedException {
		lock(LockingReason.USER_COMMAND);
		try {
			ensureInitialized();
			return storage.getDirectory();
		}
		finally {
			unlockWrite();
		}
	}
	public IService<SyncServerParams> getSyncServer() {
		return syncService;
	}
	/**
	 * Same as beginTransaction(reason) but with a timeout of 0 instead of 2000.
	 */
	public Transaction tryBeginTransaction(LockingReason reason) throws DatabaseLockedException, NotLoggedInException {
		return beginTransaction(reason, 0);
	}
	public Transaction beginTransaction(LockingReason reason) throws DatabaseLockedException, NotLoggedInException {
		return beginTransaction(reason, 2000);
	}
	/**
	 * Takes the write lock, then either creates the shared transaction or reuses the open one and
	 * raises its pendingCount. Each successful call must be matched by one endTransaction, which
	 * releases the lock once. Example: two nested begins give pendingCount 2; the first end leaves
	 * 1 and keeps the transaction, and the second brings it to 0 and closes it.
	 */
	public Transaction beginTransaction(LockingReason reason, int timeout) throws DatabaseLockedException, NotLoggedInException {
		lockWrite(reason, timeout);
		// The lock is released before throwing, because the caller gets no transaction to end.
		if (manager == null) {
			unlockWrite();
			throw new NotLoggedInException(reason);
		}
		if (activeTransaction == null) {
			activeTransaction = new Transaction(manager,loggedInRemotely,this,initializer,false);
		}
		else {
			synchronized (activeTransaction) {
				if (activeTransaction.reusingDisabled)
				{
					try {
						// Waits on the transaction's own monitor for a notify; with a timeout of
						// 0, Object.wait waits with no time limit.
						activeTransaction.wait(timeout);
					} catch (InterruptedException e) {
						// the flag is checked again below
					}
					if (activeTransaction.reusingDisabled) {
						unlockWrite();
						throw new DatabaseLockedException("This current thread is owning the lock, but reusing transactions is disabled",lockState.getOwner(),reason);
					}
				}
			}
		}
		activeTransaction.pendingCount++;
		return activeTransaction;
	}
	/**
	 * Several readers can hold the read lock at once, so creating the shared transaction and
	 * counting it are done under this object's monitor.
	 */
	public Transaction beginReadTransaction(LockingReason reason,int timeout) throws DatabaseLockedException, NotLoggedInException {
		lockRead(reason, timeout);
		if (manager == null) {
			unlockRead();
			throw new NotLoggedInException(null);
		}
		synchronized (this) {
			if (activeTransaction == null) {
				activeTransaction = new Transaction(manager,loggedInRemotely,this,initializer,true);
			}
			activeTransaction.pendingCount++;
		}
		return activeTransaction;
	}
	/**
	 * Precondition: the caller holds the write lock from beginTransaction. Returns the count left
	 * after this call.
	 */
	public int endTransaction() throws StorageException {
		ensureWriteLocked();
		if (activeTransaction == null) {
			throw new IllegalStateException("No transaction");
		}
		activeTransaction.pendingCount--;
		int remaining = activeTransaction.pendingCount;
		try {
			if (activeTransaction.pendingCount == 0) {
				// The field is cleared before close, so a failing close still leaves no active
				// transaction, and the finally block still releases the lock.
				Transaction tx = activeTransaction;
				activeTransaction = null;
				tx.close();
			}
		} finally {
			unlockWrite();
		}
		return remaining;
	}
	public int endReadTransaction() throws StorageException {
		int remaining;
		synchronized (this) {
			if (activeTransaction == null) {
				throw new IllegalStateException("No transaction");
			}
			activeTransaction.pendingCount--;
			remaining = activeTransaction.pendingCount;
			if (activeTransaction.pendingCount == 0) {
				Transaction tx = activeTransaction;
				activeTransaction = null;
				tx.close();
			}
		}
		unlockRead();
		return remaining;
	}
	/**
	 * Listeners hear loggingOut before the lock is taken. loggedOut is sent after the lock is
	 * released, and only when a session was actually closed.
	 */
	public void logOut(int timeout) throws DatabaseLockedException, IllegalStateException {
		notifyLoggingOut();
		lockWrite(LockingReason.USER_COMMAND, timeout);
		boolean wasLoggedInOverRemote = loggedInRemotely;
		boolean success = false;
		try {
			success = tryLogOut();
		} finally {
			unlockWrite();
		}
		if (success) {
			notifyLoggedOut(wasLoggedInOverRemote);
		}
	}
	/**
	 * Takes no lock itself; logOut and the failure path of initAppInTransaction call it while
	 * holding the lock. Returns false when there is no store or it is not open.
	 */
	boolean tryLogOut() throws IllegalStateException{
		boolean success = false;
		if (storage != null && storage.isOpen()) {
			if (activeTransaction != null) {
				throw new IllegalStateException("There is a pending transaction.");
			}
			storage.close();
			manager = null;
			success = true;
		}
		return success;
	}
	/**
	 * Opens the session, then upgrades the stored data and the app structures. The not-upgraded
	 * signal cannot come from this path, so it becomes an AssertionError.
	 */
	public <T> void upgrade(T cred, boolean isRemoteLogin, IProgressMonitor monitor, String label, String commitMessage) throws DatabaseLockedException, UnsupportedDatabaseVersionException, DataException, LoginException, NoDatabaseException {
		lock(LockingReason.USER_COMMAND);
		try {
			openSession(cred, isRemoteLogin);
			try {
				initAppInTransaction(true, monitor, label, commitMessage);
			} catch (DatabaseNeedsToBeUpgraded e) {
				throw new AssertionError();
			}
		}
		finally {
			unlockWrite();
		}
		notifyLoggedIn(isRemoteLogin);
	}
	public <T> void logIn(T cred, boolean isRemoteLogin) throws LoginException, DataException, DatabaseLockedException, UnsupportedDatabaseVersionException, NoDatabaseException, DatabaseNeedsToBeUpgraded {
		lock(LockingReason.USER_COMMAND);
		try {
			// Already logged in: returns without reopening and without notifying listeners.
			if (manager != null) {
				return;
			}
			openSession(cred, isRemoteLogin);
			initAppInTransaction(false, null, null, null);
		}
		finally {
			unlockWrite();
		}
		notifyLoggedIn(isRemoteLogin);
	}
	<T> void openSession(T cred, boolean isRemoteLogin) throws StorageException, LoginException, UnsupportedDatabaseVersionException, NoDatabaseException {
		ensureInitialized();			
		DatabaseSession session = null;
		// A String credential is treated as a password; anything else is cast to byte[] and used
		// as the raw key, which is what syncWithLocalPeer passes. Any other type fails with
		// ClassCastException.
		if (cred instanceof String) {
			session = storage.open("", (String)cred);
		}
		else {
			session = storage.openWithKey("", (byte[])cred);
		}
		manager = new DatabaseManager(session);
		loggedInRemotely = isRemoteLogin;
	}
	/**
	 * Repairs the stored data and then the app data inside one transaction, and commits only if
	 * both succeed. Any throwable rolls back first, and endTransaction always runs last.
	 */
	public void repair(List<String> results, IProgressMonitor monitor, String opName, String commitMsg) throws DatabaseLockedException, DataException, NotLoggedInException {
		Transaction tx = beginTransaction(LockingReason.USER_COMMAND);
		try {
			manager.repair(results, monitor, opName+" 1/2");
			initializer.repair(results, tx, monitor, opName+" 2/2");
			tx.commit(monitor, commitMsg);
		} catch (Throwable e) {
			tx.rollback();
			if (e instanceof DataException) {
				throw (DataException)e;
			}
			else if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			else if (e instanceof Error) {
				throw (Error)e;
			}
		}
		finally {
			endTransaction();
		}
	}
	/**
	 * Opens or upgrades the store, then initializes the app, finishes a pending restore and
	 * commits, all in one transaction. On any failure the session is closed, so the caller is
	 * never left half logged in.
	 */
	private void initAppInTransaction (boolean isUpgrading, IProgressMonitor monitor, String label, String commitMessage) throws DataException, DatabaseNeedsToBeUpgraded, UnsupportedDatabaseVersionException, DatabaseLockedException {
		try {
			if (isUpgrading) {
				manager.upgrade(monitor, label+" 1/2");
			}
			else {
				manager.open();
			}
			Transaction tx = beginTransaction(LockingReason.USER_COMMAND);
			try {
				if (isUpgrading) {
					initializer.initAndUpgradeApp(tx, monitor, label+" 2/2");
				}
				else {
					initializer.initApp(tx, monitor);
				}
				// Runs before the commit, so the regenerated id is committed together with the
				// initialization.
				completeRestore();
				tx.commit(monitor, commitMessage);
			}
			finally {
				endTransaction();
			}
		} catch (Throwable e) {
			// endTransaction has already run in the inner finally, so when this call did not nest
			// inside another transaction, no pending transaction blocks the logout.
			tryLogOut();
			if (e instanceof DataException) {
				throw (DataException)e;
			}
			else if (e instanceof DatabaseNeedsToBeUpgraded) {
				throw (DatabaseNeedsToBeUpgraded)e;
			}
			else if (e instanceof UnsupportedDatabaseVersionException) {
				throw (UnsupportedDatabaseVersionException)e;
			}
			else if (e instanceof DatabaseLockedException) {
				throw (DatabaseLockedException)e;
			}
			else if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			else if (e instanceof Error) {
				throw (Error)e;
			}
		}
	}
	public void deleteDatabase() throws StorageIOException, DatabaseLockedException {
		lock(LockingReason.USER_COMMAND);
		try {
			ensureInitialized();
			// The store is closed before its directory is deleted.
			logOut(2000);
			storage.deleteDirectory();
		}
		finally {
			unlockWrite();
		}
	}
	public boolean changePassword(String oldPassword, String newPassword) throws StorageException, DatabaseLockedException, NotLoggedInException {
		LockingReason reason = LockingReason.USER_COMMAND;
		lock(reason);
		try {
			ensureInitialized();
			checkLoggedIn(reason);
			return storage.changePassword(oldPassword, newPassword);
		} finally {
			unlockWrite();
		}
	}
	/**
	 * Refuses to overwrite a populated store. Version errors cannot be expected from a store that
	 * was just created, so they are reported as data corruption.
	 */
	public void createNewDatabaseAndLogIn(String password, boolean isRemoteLogin) throws DataException, DatabaseLockedException {
		lock(LockingReason.USER_COMMAND);
		try {
			ensureInitialized();
			if (storage.isPopulated()) {
				throw new IllegalStateException("A database is already existing");
			}
			DatabaseSession session = storage.create(password, KEY_DERIVATION_ITERATIONS, DATABASE_FORMAT_VERSION, KEY_SIZE_BITS);
			manager = new DatabaseManager(session);
			loggedInRemotely = isRemoteLogin;
			initAppInTransaction(false, null, null, null);
		} catch (DatabaseNeedsToBeUpgraded e) {
			throw new DataCorruptionException(e);
		} catch (UnsupportedDatabaseVersionException e) {
			throw new DataCorruptionException(e);
		}
		finally {
			unlockWrite();
		}
		notifyLoggedIn(isRemoteLogin);
	}
	/**
	 * Precondition for most public methods: init must have been called.
	 */
	private void ensureInitialized() {
		if (storage == null) {
			throw new IllegalStateException("Database not initialized");
		}
	}
	/**
	 * The URL must be a file URI, because new File(URI) rejects other schemes. The peer is opened
	 * with this database's key bytes and marked as a remote login, and it is logged out after the
	 * sync.
	 */
	public void syncWithLocalPeer(String url, IProgressMonitor monitor, int storedMessagesSize) throws URISyntaxException, IOException, BaseException {
		byte[] key = storage.getKeyBytes();
		URI uri = new URI(url);
		File path = new File(uri);
		Database peer = new Database(initializer,null);
		peer.init(path);
		peer.logIn(key, true);
		try {
			syncWithInprocPeer(peer, monitor, storedMessagesSize);
		} finally {
			if (peer != null) {
				peer.logOut(2000);
			}
		}
	}
	/**
	 * Locks the peer before syncWith locks this database, so the two locks are taken in the order
	 * peer, then self.
	 */
	public void syncWithInprocPeer(Database peer, IProgressMonitor monitor, int storedMessagesSize) throws IOException, BaseException {
		
		peer.lock(LockingReason.SYNC_WITH_SERVER);
		try {
			DbSyncStore peerStorage = peer.getSyncStore();
			syncWith(new DbSyncStore(manager), peerStorage, monitor, storedMessagesSize);
		} finally {
			peer.unlockWrite();
		}
		
	}
	/**
	 * The start notice is sent only after the lock is held, and the finish notice is sent after
	 * the lock has been released.
	 */
	private void syncWith(SyncEndpoint local, SyncEndpoint remote, IProgressMonitor monitor, int storedMessagesSize) throws IOException, BaseException {
		LockingReason reason = LockingReason.SYNC_WITH_SERVER;
		lock(reason);
		try {
			ensureInitialized();
			checkLoggedIn(reason);
			notifySyncSessionStarted(false);
			// The store's key bytes are handed to the sync engine along with both endpoints.
			byte[] key = storage.getKeyBytes();
			SyncEngine sync = new SyncEngine(local, remote);
			sync.sync(storedMessagesSize, key, monitor);
		} finally {
			unlockWrite();
			notifySyncSessionFinished();
		}
	}
	/**
	 * The local endpoint is wrapped in RetryingStorage over the same connection, and the
	 * connection is discarded in every case.
	 */
	public void syncWithRemotePeer(String inetAddress, int port, IProgressMonitor monitor, int storedMessagesSize) throws IOException, BaseException {
		// The same connection also serves as the remote endpoint passed to syncWith.
		SyncConnection conn = new SyncConnection(inetAddress, port);
		RetryingStorage localStore = new RetryingStorage(new DbSyncStore(manager), conn);
		try {
			syncWith(localStore, conn, monitor, storedMessagesSize);
		} finally {
			conn.discard();
		}
	}
	private void checkLoggedIn(LockingReason reason) throws NotLoggedInException {
		if (manager == null) {
			throw new NotLoggedInException(reason);
		}
	}
	private void notifySyncSessionFinished() {
		for (IDatabaseListener l:getListeners()) {
			l.syncSessionFinished();
		}
	}
	void notifyTransactionRolledBack() {
		for (IDatabaseListener l:getListeners()) {
			l.transactionRolledBack();
		}
	}
	void notifyLoggingOut () {
		for (IDatabaseListener l:getListeners()) {
			l.loggingOut();
		}
	}

	void notifyLoggedOut(boolean isRemoteLogin) {
		for (IDatabaseListener l:getListeners()) {
			l.loggedOut(isRemoteLogin);
		}
	}
	void notifyLoggedIn(boolean isRemoteLogin) {
		for (IDatabaseListener l:getListeners()) {
			l.loggedIn(isRemoteLogin);
		}
	}
	/**
	 * The event carries this database as its source and the caller's source object as its tag.
	 */
	void notifyPropertyChanged(String propertyName, Object item, Object source) {
		PropertyChangedEvent e = new PropertyChangedEvent(this, item, propertyName, source);
		for (IDatabaseListener l:getListeners()) {
			l.propertyChanged(e);
		}
	}
	void notifyStructureChanged(Object source) {
		TransactionEvent e = new TransactionEvent(this, source);
		for (IDatabaseListener l:getListeners()) {
			l.structureChanged(e);
		}
	}
	void notifyTransactionCommitted() {
		for (IDatabaseListener l:getListeners()) {
			l.transactionCommitted();
		}
	}
	/**
	 * A listener already present, as judged by contains, is not added a second time.
	 */
	public void addListener(IDatabaseListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	public void removeListener(IDatabaseListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}		
	/**
	 * Requires init; reports whether the store already holds a database.
	 */
	public boolean isExisting () {
		ensureInitialized();
		return storage.isPopulated();
	}
	/**
	 * False when no one is logged in or the session was opened as a remote login.
	 */
	public boolean isLoggedInLocally() {
		return (manager != null)	&& !loggedInRemotely;
	}
	/**
	 * Listeners run on a new thread, so the caller does not wait for them, and their timing
	 * against other notices on the calling thread is not fixed.
	 */
	private void notifySyncSessionStarted(final boolean isLocked) {
		new Thread(new Runnable() {
			public void run() {
				for (IDatabaseListener l:getListeners()) {
					l.syncSessionStarted(isLocked);
				}
			}
		}).start();
	}
	/**
	 * The mark is written by restoreBackup. The id is regenerated before the mark is deleted, and
	 * a failed delete throws before the login transaction commits.
	 */
	private void completeRestore() throws StorageException {
		if (hasBackupMark()) {
			manager.regenerateId();
			deleteBackupMark();
		}
	}
	private boolean hasBackupMark() {
		return new File(storage.getDirectory(), BACKUP_MARK_FILE_NAME).exists();
	}
	private void deleteBackupMark() throws StorageIOException {
		if (!new File(storage.getDirectory(), BACKUP_MARK_FILE_NAME).delete()) {
			throw new StorageIOException("Cannot delete the backup mark file");
		}
	}
	/**
	 * An existing mark is kept, so restoring twice in a row still leaves a single mark.
	 */
	private void createBackupMark() throws IOException, StorageIOException {
		File file = new File(storage.getDirectory(), BACKUP_MARK_FILE_NAME);
		if (!file.exists()) {	
			if (!file.createNewFile()) {
				throw new StorageIOException("Cannot create the backup mark file");
			}
		}
	}
	/**
	 * Extracts every entry as a plain file under dest, copying BUFFER_SIZE bytes at a time.
	 */
	private static void unzipTo(File source, File dest) throws ZipException, IOException {
		if (!dest.exists()) {
			dest.mkdirs();
		}
		BufferedInputStream bis = null;
		byte[] buf = null;
		String destPath = dest.getCanonicalPath();
		// The trailing separator makes a sibling directory fail the check: for dest /data, a path
		// under /data2 does not start with /data/.
		String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
		ZipFile zipFile = new ZipFile(source);
		Enumeration<?> enumeration = zipFile.entries();
		while (enumeration.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
			File file = new File(dest, zipEntry.getName());
			// An entry such as ../x under /data resolves to /x, which lacks the /data/ prefix, so
			// the entry is rejected before anything is written.
			if (!file.getCanonicalPath().startsWith(destPrefix)) {
				throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
			}
			bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			buf = new byte[BUFFER_SIZE];
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos,BUFFER_SIZE);
			int n;
			while ((n = bis.read(buf, 0, BUFFER_SIZE)) != -1) {
				bos.write(buf, 0, n);
			}
			bos.flush();
			bos.close();
			bis.close();
		}
	}
	/**
	 * The existing database is deleted (which also logs out), and the backup is unpacked into the
	 * same directory. The mark then makes the next login regenerate the id.
	 */
	public void restoreBackup(File backupFile) throws DatabaseLockedException, StorageIOException, IOException {
		lock(LockingReason.USER_COMMAND);
		try {
			ensureInitialized();
			deleteDatabase();
			unzipTo(backupFile, storage.getDirectory());
			createBackupMark();
		} finally {
			unlockWrite();
		}			
	}
	public File backup(String absoluteFileName) throws DatabaseLockedException, IOException, StorageException, NotLoggedInException {
		File file = new File(absoluteFileName);
		LockingReason reason = LockingReason.USER_COMMAND;
		lock(reason);
		try {
			ensureInitialized();
			checkLoggedIn(reason);
			// On an IOException the partly written file is deleted and the exception is rethrown.
			storage.exportToZip(absoluteFileName);
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		finally {
			unlockWrite();
		}
		return file;
	}
}
