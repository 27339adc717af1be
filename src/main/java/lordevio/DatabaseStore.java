/*
 * Maps a repository of nodes and binary values onto numbered records of one file, repo.srd, inside
 * a directory, with all record access going through a CryptoStore. Record 1 holds a header with a
 * signature, a format version and the root node id; each node record starts with ITEM_MARKER and
 * each blob record with BLOB_MARKER, followed by the serialized content. create, open or
 * openWithKey prepare the store, apply the password or key and attach a single DatabaseSession,
 * which then calls back into newRecordId, loadItem, writeItem, deleteItem, the blob methods and
 * flush. close releases that session and the store, and record-store failures are translated into
 * the storage exception family.
 */
package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.NoDatabaseException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.StorageIOException;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatabaseStore {

	/**
	 * In-memory copy of record 1; write and read must keep the same field order: UTF signature,
	 * one version byte, then the root id as a four-byte int.
	 */
	static class Header {

		String signature;
		int rootId;
		byte formatVersion;

		public void write(DataOutputStream out) throws IOException, StorageException {
			out.writeUTF(signature);
			out.writeByte(formatVersion);
			out.writeInt(rootId);
		}

		/**
		 * A missing or malformed signature is swallowed and leaves signature null on a fresh
		 * Header, so readHeader rejects it as a LoginException, unless the following byte or int
		 * read also fails and raises an I/O error.
		 */
		public void read(DataInputStream in) throws IOException, StorageException {
			try {
				signature = in.readUTF();
			}
			catch (EOFException e) {
				// ignore
			}
			catch (UTFDataFormatException e) {
				// ignore
			}
			formatVersion = in.readByte();
			rootId = in.readInt();
		}

	}

	private static final String REPO_FILE_NAME = "repo.srd";
	private static final String ROOT_NODE_TYPE = "rep:root";
	
	static final byte PROPERTY_MARKER = 1;
	/**
	 * Record id reserved for the header; initialize asserts that the first record added to a new
	 * store receives this id.
	 */
	static final int HEADER_BLOCK_ID = 1;
	static final String HEADER_SIGNATURE = "Alex.B.Sample";
	/**
	 * Marker bytes are the first byte of every node or blob record and are checked on each read to
	 * tell the two kinds apart.
	 */
	static final byte ITEM_MARKER = 1;
	static final byte BLOB_MARKER = 2;
	static final byte RESERVED_MARKER = 3;

	/**
	 * Owns the repository file; every record read, add, update and delete goes through it.
	 */
	private CryptoStore storage = new CryptoStore();
	
	Header header;
	File directory;
	/**
	 * The session attached by create or openWith; non-null means the store is open, and
	 * attachSession refuses a second one.
	 */
	DatabaseSession session;
	/**
	 * Id of the root node record, set by initialize or readHeader and cleared by close.
	 */
	NodeId rootId;

	public DatabaseStore(File directory) {
		this.directory = directory;
	}

	private File getRepoFile() {
		return new File(this.directory, REPO_FILE_NAME);
	}

	public File getDirectory() {
		return directory;
	}

	public CryptoStore getStore() {
		return storage;
	}

	/**
	 * Builds a fresh repository: reserves record 1 with a one-byte placeholder, allocates the root
	 * node's record, gives the root a primary type, writes the real header over the placeholder
	 * and saves through the session. It must run after attachSession, since both the root node and
	 * the save use session.
	 */
	private void initialize() throws StorageException {
		
		try {
			// the first record written is reserved for the header and must get its id
			if (storage.add(new byte[1], 0, 1) != HEADER_BLOCK_ID) {
				throw new AssertionError();
			}
			this.rootId = NodeId.fromInt(newRecordId());
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}

		Node root = Node.createWithId(rootId, session);
		
		try {
			root.setProperty("jcr:primaryType", ROOT_NODE_TYPE, 7);
		}
		catch (ValueFormatException e) {
			// A ValueFormatException on this fixed value is treated as an impossible state.
			throw new AssertionError(e);
		}
		
		header = new Header();
		header.signature = HEADER_SIGNATURE;
		header.rootId = this.rootId.getValue();
		header.formatVersion = 1;

		writeHeader();
		
		session.save();
	}

	/**
	 * Reserves a new record and returns its id; DatabaseSession calls this during save to give new
	 * nodes their ids before writing them.
	 */
	int newRecordId() throws StorageException {
		try {
			return storage.addRecord();
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	/**
	 * Serializes header in memory and overwrites record 1 with it; I/O errors become
	 * StorageIOException and record-store errors DataCorruptionException.
	 */
	private void writeHeader() throws StorageException {

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			try {
				header.write(out);
				out.flush();
	
				byte[] bytes = bo.toByteArray();
				storage.update(HEADER_BLOCK_ID, bytes, 0, bytes.length);
			} finally {
				
				out.close();
				bo.close();
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
	}

	/**
	 * Rounds len up to the next multiple of BLOCK_SIZE and copies the data into a zero-filled
	 * array of that size; a len already on a boundary still gains a full block, so with a block
	 * size of 16, len 20 gives 32 and len 32 gives 48.
	 */
	byte[] padToBlock(byte[] data, int off, int len) {
		byte[] newData = new byte[len + CryptoStore.BLOCK_SIZE - (len % CryptoStore.BLOCK_SIZE)];
		System.arraycopy(data, off, newData, 0, len);
		return newData;
	}

	/**
	 * Reads the blob record whose id is held in item.type, checks the marker and that the record
	 * is exactly item.length plus one byte long, then copies the payload after the marker into
	 * item.data; an 11-byte record matches a length of 10.
	 */
	void loadBlob(BinaryValue item) throws StorageException {
		byte[] bytes;
		try {
			bytes = storage.read(item.type);
		}
		catch (RecordNotFoundException e) {
			throw new SchemaCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		if (bytes[0] != BLOB_MARKER) {
			throw new SchemaCorruptionException();
		}
		if (bytes.length - 1 != item.length) {
			throw new SchemaCorruptionException();
		}
		item.data= new byte[(int)item.length];
		System.arraycopy(bytes, 1, item.data, 0, (int)item.length);
	}

	/**
	 * Writes a loaded blob as one record, a BLOB_MARKER byte followed by the data. A type of 0
	 * means no record exists yet, so one is added and its id kept in value.type; otherwise that
	 * record is overwritten. Unloaded values are skipped, leaving any existing record as it is.
	 */
	void storeBlob(BinaryValue value) throws StorageException {

		if (!value.isLoaded()) {
			return;
		}

		byte[] bytes;
		int off;
		int len;
		
		bytes = new byte[value.data.length + 1];
		bytes[0] = BLOB_MARKER;
		System.arraycopy(value.data, 0, bytes, 1, value.data.length);
		off = 0;
		len = bytes.length;

		try {
			if (value.type == 0) {
				value.type = storage.add(bytes, off, len);
			}
			else {
				storage.update(value.type, bytes, off, len);
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}

	}

	/**
	 * Overwrites the node's record with ITEM_MARKER followed by the output of Node.write. The id
	 * must already be assigned by newRecordId, because update is used rather than add and a
	 * missing record is reported as corruption.
	 */
	void writeItem(Node item) throws StorageException {
		
		try {
			item.releaseBinaries();
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			try {
				out.write(ITEM_MARKER);
				item.write(out);
	
				byte[] bytes = bo.toByteArray();
				storage.update(item.nodeId.getValue(), bytes, 0, bytes.length);
			} finally {
				
				out.close();
				bo.close();
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
	}

	/**
	 * Refills an existing node in place from the bytes after the marker, keeping the same object
	 * and id, which DatabaseSession.revert relies on when it reloads changed nodes.
	 */
	private void parseItem(Node item, byte[] bytes, int offset, int count, DatabaseSession session) throws StorageException {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes, offset, count);
			DataInputStream in = new DataInputStream(bi);
			try {
				item.read(in);
			} finally {
				in.close();
				bi.close();
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	/**
	 * Builds a new node for the session, fills it from the bytes and then sets its id to key, so
	 * the id never comes from the serialized data.
	 */
	private Node readItem(byte[] bytes, int offset, int count, NodeId key, DatabaseSession session) throws StorageException {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes, offset, count);
			DataInputStream in = new DataInputStream(bi);
			try {
				Node node = Node.create(session);
				node.read(in);
				node.nodeId = key;
				return node;
			} finally {
				in.close();
				bi.close();
			}
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	/**
	 * Rereads an already loaded node's record and refreshes it in place; an empty record or one
	 * without ITEM_MARKER counts as corruption.
	 */
	void loadItem(Node item, DatabaseSession session) throws StorageException {
		try {
			byte[] bytes = storage.read(item.nodeId.getValue());
			if (bytes.length == 0) {
				throw new DataCorruptionException();
			}
			if (bytes[0] != ITEM_MARKER) {
				throw new DataCorruptionException();
			}
			parseItem(item, bytes, 1, bytes.length - 1, session);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
	}

	/**
	 * Used by DatabaseSession.getItem on a cache miss and returns a new node for key. An
	 * EOFException, meaning the record ended before the node was fully read, is caught ahead of
	 * the general IOException handler so it is reported as corruption rather than an I/O error.
	 */
	Node loadItemById(NodeId key, DatabaseSession session) throws StorageException {
		try {
			byte[] bytes = storage.read(key.getValue());
			if (bytes.length == 0) {
				throw new DataCorruptionException();
			}
			if (bytes[0] != ITEM_MARKER) {
				throw new DataCorruptionException();
			}
			return readItem(bytes, 1, bytes.length - 1, key, session);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
		catch (EOFException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
	}

	/**
	 * A wrong password or key shows up either as a RecordStoreException from the store or as a
	 * mismatched signature. Both become LoginException. The signature is checked before the
	 * version, so a wrong key is never reported as an unsupported version.
	 */
	private void readHeader() throws StorageException, LoginException, UnsupportedDatabaseVersionException  {

		header = new Header();
		try {
			byte[] bytes = storage.read(HEADER_BLOCK_ID);
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(bi);
			try {
				header.read(in);
				if (!HEADER_SIGNATURE.equals(header.signature)) {
					throw new LoginException();
				}
				if (1 != header.formatVersion) {
					throw new UnsupportedDatabaseVersionException();
				}
				// rootId is set only after both the signature and the version checks pass.
				this.rootId = NodeId.fromInt(header.rootId);
			} finally {
				in.close();
				bi.close();
			}
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordStoreException e) {
			throw new LoginException();
		}
	}

	/**
	 * Creates a new repository in an empty or missing directory and returns its session; it is
	 * refused if the directory has entries or a session is already attached. On any failure the
	 * store is closed, then the directory's files and the directory itself are deleted so a
	 * half-built repository is not left behind.
	 */
	public DatabaseSession create(String password, int initialSize, int iterations, short keyBits) throws StorageException {
		
		if (isPopulated()) {
			throw new IllegalStateException();
		}
		if (this.session != null) {
			throw new IllegalStateException();
		}
		
		boolean success = false;
		try {
			File file = getRepoFile();
			try {
				storage.create(file, initialSize, iterations, keyBits, password);
			} catch (IOException e) {
				throw new StorageIOException(e);
			}
			try {
				attachSession(password);
			} catch (LoginException e) {
				// A login failure right after creating the file with the same password means the
				// new file is inconsistent, so it is reported as corruption.
				throw new DataCorruptionException(e);
			}

			initialize();
			success = true;
		}
		finally {
			if (!success) {
				/* failed to initialize - clean up */
				close();
				deleteDirectory();
			}
		}

		return this.session;
	}

	/**
	 * Deletes the plain files directly inside directory, then the directory itself; a subdirectory
	 * makes the final delete fail with StorageIOException, and a missing directory is left alone.
	 */
	public void deleteDirectory() throws StorageIOException {
		if (this.session != null) {
			throw new IllegalStateException();
		}
		if (!directory.exists()) {
			return;
		}
		File[] files = directory.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isFile() && !file.delete()) {
					throw new StorageIOException("Cannot delete " + file.getName());
				}
			}
		}
		if (!directory.delete()) {
			throw new StorageIOException("Cannot delete " + directory.getName());
		}
	}

	public DatabaseSession open(String user, String password) throws StorageException, LoginException, UnsupportedDatabaseVersionException, NoDatabaseException {
		// The user name is not passed on; only the password reaches the store.
		return openWith(password);
	}

	public DatabaseSession openWithKey(String user, byte[] keyBytes) throws StorageException, LoginException, UnsupportedDatabaseVersionException, NoDatabaseException {
		return openWith(keyBytes);
	}

	/**
	 * Opens an existing repository with either a password string or raw key bytes. The secret is
	 * applied and the session attached before readHeader, so a wrong secret surfaces as
	 * LoginException from the record store or the signature check. If any step fails the store is
	 * closed, which also drops the session.
	 */
	private <T> DatabaseSession openWith(T secret) throws StorageException, LoginException, UnsupportedDatabaseVersionException, NoDatabaseException {
		
		if (this.session != null) {
			throw new IllegalStateException();
		}

		if (!isPopulated()) throw new NoDatabaseException();
		
		boolean success = false;
		try {
			File file = getRepoFile();
			try {
				storage.open(file);
			} catch (IOException e) {
				throw new StorageIOException(e);
			}
			attachSession(secret);
			readHeader();

			success = true;
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		finally {
			if (!success) {
				/* failed to initialize - clean up */
				close();
			}
		}

		return session;
	}

	/**
	 * Any secret that is not a String is cast to byte[], so only these two types may be passed. A
	 * RecordStoreException while applying the secret becomes LoginException, and the session is
	 * created only once the secret is accepted.
	 */
	private <T> void attachSession(T secret) throws LoginException, StorageException {
		try {
			if (secret instanceof String) {
				storage.setPassword((String)(secret));
			}
			else {
				storage.setKeyBytes((byte[])(secret));
			}
			if (this.session != null) {
				throw new IllegalStateException();
			}
			session = new DatabaseSession(this);
		}
		catch (RecordStoreException e) {
			throw new LoginException();
		}
	}

	public void flush() throws StorageIOException {
		try {
			storage.flush();
		} catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	public boolean isPopulated() {
		// True only for an existing directory with at least one entry; create needs it false and
		// openWith needs it true.
		return directory.exists() && directory.isDirectory() && directory.list().length > 0;
	}

	public boolean isOpen() {
		if (session != null) {
			return true;
		}
		return false;
	}

	/**
	 * Releases the session's loaded nodes, clears session and rootId so isOpen returns false, and
	 * closes the record store; create and openWith also call it to undo a failed start.
	 */
	public void close() {
		
		// release any nodes that might still be loaded
		if (session != null) {
			session.release();
		}

		session = null;
		this.rootId = null;
		storage.close();
	}

	/**
	 * 
	 * @return the number of items in the repository
	 * @throws StorageException
	 */
	public int getItemCount() throws StorageException {
		try {
			// The header record is not an item, so it is subtracted: 5 occupied records give 4.
			// Blob records are occupied too and are included in the count.
			return storage.countOccupied() - 1;
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	/**
	 * A blob with type 0 was never stored, so deleting it is treated as impossible. The record is
	 * deleted before value.clear, so a failed delete leaves the value intact.
	 */
	void deleteBlob(BinaryValue value) throws StorageException {
		if (value.type == 0) {
			throw new AssertionError();
		}
		try {
			storage.delete(value.type);
			value.clear();
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
	}

	/**
	 * Deletes the node's record, then disposes the node; DatabaseSession removes it from its cache
	 * before calling this.
	 */
	void deleteItem(Node node) throws StorageException {
		try {
			storage.delete(node.nodeId.getValue());
			node.dispose();
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
		catch (RecordNotFoundException e) {
			throw new DataCorruptionException(e);
		}
	}

	/**
	 * 
	 * @param oldPassword the old password
	 * @param newPassword the new password
	 * 
	 * @throws StorageException
	 */
	public boolean changePassword(String oldPassword, String newPassword) throws StorageException {
		try {
			return storage.changePassword(oldPassword, newPassword);
		}
		catch (RecordStoreException e) {
			throw new DataCorruptionException(e);
		}
		catch (IOException e) {
			throw new StorageIOException(e);
		}
	}

	public boolean checkKey(byte[] key) {
		return storage.checkKey(key);
	}
	
	public byte[] getKeyBytes() {
		return storage.getKeyBytes();
	}
	
	/**
	 * Writes a zip with a single entry named repo.srd holding the store's export; closing the zip
	 * stream in finally also closes the wrapped file stream.
	 */
	public void exportToZip(String filepath) throws FileNotFoundException, IOException{
		FileOutputStream out = new FileOutputStream(filepath);
		ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out));
		try {
			zip.putNextEntry(new ZipEntry(REPO_FILE_NAME));
			storage.export(zip);
		} finally {
			zip.close();
		}
	}
	
}
