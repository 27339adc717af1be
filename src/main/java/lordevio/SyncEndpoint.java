/*
 * Declares the operations one side of a sync offers the other: a login with a client version and
 * credential bytes, reads of its id, version and version vector, and batch operations on lists of
 * changes, records or items. Each batch operation takes a sync mode byte, a progress monitor and a
 * message.
 */
package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.BaseException;

import java.io.IOException;
import java.util.List;

public interface SyncEndpoint {

	public void login(int clientVersion, byte[] credentials) throws IOException,BaseException;
	public void finishSync() throws IOException,BaseException;

	public VersionVector getObjectIds() throws BaseException,IOException;
	public UniqueID getId() throws BaseException,IOException;
	public long getVersion() throws BaseException,IOException;

	public SyncDiff.ChangeList submitChanges(List changes,byte sync_mode,IProgressMonitor monitor,String message) throws BaseException,IOException;
	public List fetchChanges(VersionVector capabilities,byte sync_mode,IProgressMonitor monitor,String message) throws BaseException,IOException;
	/**
	 * The list is raw. When the server reads an apply request, the mode byte 0, 1 or 2 decides
	 * whether each record is read as a FolderRecord, ObjectRecord or ChildrenItem.
	 */
	public void applyRecords(List records,byte sync_mode,IProgressMonitor monitor,String message) throws BaseException,IOException;
	public void replaceItems(List items, byte sync_mode, IProgressMonitor monitor, String message) throws BaseException,IOException;


	public List queryItems(List ids,byte sync_mode,IProgressMonitor monitor,String message) throws BaseException,IOException;

	public void prepare(IProgressMonitor monitor,String message) throws BaseException,IOException;
	public void abort() throws BaseException,IOException;
	public void discard();

}
