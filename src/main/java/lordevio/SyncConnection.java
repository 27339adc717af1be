/*
 * Client side of a request/reply sync protocol over one TLS socket. Each SyncEndpoint call writes
 * a one-byte opcode from SyncServer and its arguments, flushes, and reads a RemoteStatus. Long
 * server-side operations are then followed by awaitCompletion, which polls until the server
 * reports success, and only after that is the call's result read from the stream. All calls share
 * one buffered input/output pair, so a request's whole reply must be consumed before the next
 * opcode is written. The constructor connects, discard closes, and onSlow lets the class act as a
 * RetryingStorage retry callback.
 */
package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.DatabaseLockedException;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.PeerDatabaseException;
import com.fensalix.db.exceptions.SyncLogicException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lordevio.SyncDiff.ChangeList;

public class SyncConnection implements SyncEndpoint, RetryingStorage.RetryCallback {


    private static final String transferLabel = "transferring data";

    /**
     * Both values are in milliseconds or bytes as the socket API takes them: connectTimeout bounds
     * only the connect call, while bufferSize sizes the socket send and receive buffers and both
     * buffered streams.
     */
    final static int connectTimeout = 10000;
    final static int bufferSize = 32768;

    // amount to increase sleep duration between retry
    private static final float backoffFactor = 1.2f;

    // maximum sleep between retry
    private static final int maxSleep = 500;

    // initial sleep between retry
    private static final int initialSleep = 5;


    /**
     * Set once by the constructor; discard closes them and clears the stream fields.
     */
    private SSLSocket socket;
    private DataOutputStream output;
    private DataInputStream input;

    public SyncConnection(String address, int port) throws IOException {
        // Use the platform's default trust managers
        try {
            // Passing null key and trust managers to init makes JSSE use its default key and trust
            // managers, and setting the HTTPS endpoint identification algorithm makes the
            // handshake check the host name against the server certificate.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            SSLSocketFactory factory = sc.getSocketFactory();
            this.socket = (SSLSocket) factory.createSocket();
            SSLParameters sslParameters = socket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParameters);
        } catch (NoSuchAlgorithmException e) {
            // Either exception is wrapped in Error because the constructor declares only
            // IOException.
            throw new Error(e); // should not happen
        } catch (KeyManagementException e) {
            throw new Error(e); // should not happen
        }

        // The receive buffer is set before connect so the size can take part in the TCP window
        // negotiated at connect time.
        socket.setReceiveBufferSize(bufferSize);
        InetSocketAddress peerSocketAddress = new InetSocketAddress(address, port);
        socket.connect(peerSocketAddress, connectTimeout);
        // After connecting, any blocking read waits at most 25000 ms before throwing
        // SocketTimeoutException, which also bounds each status poll.
        socket.setSoTimeout(25000);
        socket.setSendBufferSize(bufferSize);

    	// The TLS handshake runs on the first read or write through these streams, not in connect.
    	OutputStream out = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
    	InputStream in = new BufferedInputStream(socket.getInputStream(), bufferSize);
    	this.output = new DataOutputStream(out);
    	this.input = new DataInputStream(in);
    }


    // ------------------------------------------------------------------------
    // SyncEndpoint implementation
    // ------------------------------------------------------------------------


    public VersionVector getObjectIds() throws IOException, BaseException {
        // The request has no arguments; once the status is OK the body is a single VersionVector.
        writeOpcode(SyncServer.MSG_FETCH_IDS);
        output.flush();
        checkStatus();
        return VersionVector.read(input);
    }

    public void prepare(IProgressMonitor progress, String task) throws IOException, BaseException {
        writeOpcode(SyncServer.MSG_PREPARE);
        output.flush();
        checkStatus();
        awaitCompletion(progress, task);        
    }
    
    /**
     * Request layout is opcode, version vector, change-type byte; the reply is a status, the
     * completion polling, then an int count followed by that many ChangeBatch records.
     */
    public List fetchChanges(VersionVector versionVector, byte changeType, IProgressMonitor progress, String task) throws BaseException, IOException {
        writeOpcode(SyncServer.MSG_FETCH_CHANGES);
        versionVector.write(output);
        output.writeByte(changeType);
        output.flush();
        checkStatus();

        awaitCompletion(progress, task);
        // The monitor is restarted here with the transfer label, since awaitCompletion has already
        // called done on it.
        int size = input.readInt();
        if(progress != null) {
            progress.beginTask(transferLabel, size);
        }
        try {
            // The count comes from the peer and is used as the initial capacity; a negative value
            // makes the ArrayList constructor throw IllegalArgumentException.
            List changes = new ArrayList(size);
            for(int i = 0; i < size; i++) {
                ChangeBatch change = ChangeBatch.read(input);
                changes.add(change);
                if(progress != null) progress.worked(1);
            }
            return changes;
        } finally {
            if(progress != null) progress.done();
        }
    }

    /**
     * Polls with MSG_STATUS until the server reports success. A byte-tagged status carries progress
     * on a 0..100 scale, and any other status is rethrown. Work is reported as the difference from
     * the last value, so 30 then 55 adds 30 and then 25.
     */
    private void awaitCompletion(IProgressMonitor progress, String task) throws IOException, SyncLogicException, LoginException, PeerDatabaseException, DatabaseLockedException {
        if(progress != null) {
            progress.beginTask(task, 100);
        }
        // The sleep starts at 5 ms and grows by the float factor with the product truncated to
        // int: 5, 6, 7, 8, 9, 10, 12, 14 and so on until it is capped at 500 ms.
        int sleep = initialSleep;
        try {
            int work = 0;
            while(true) {
                writeOpcode(SyncServer.MSG_STATUS);
                output.flush();
                RemoteStatus status = RemoteStatus.read(input);
                // A success status ends polling, a byte-tagged status means still running, and any
                // other status is passed to rethrow.
                if(status.isSuccess()) break;
                if(status.isByteTag()) {
                    if(progress != null) {
                        // The tracked value changes only when a monitor is present, so the
                        // differences always add up to the last reported percentage.
                        progress.worked(status.byteValue - work);
                        work = status.byteValue;
                    }
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException ex) {
                        // do nothing
                    }
                    sleep *= backoffFactor;
                    if(sleep > maxSleep) sleep = maxSleep;
                } else {
                    status.rethrow();
                }
            }
        } finally {
            if(progress != null) {
                progress.done();
            }
        }
    }


    public void finishSync() throws IOException, BaseException {
        writeOpcode(SyncServer.MSG_LOGOUT);
        output.flush();
        checkStatus();
    }

    /**
     * Unlike the other uploads, no status is read between the opcode and the batches; the layout
     * is opcode, int count, the batches, then the change-type byte, and a ChangeList is read after
     * completion.
     */
    public ChangeList submitChanges(List changes, byte changeType, IProgressMonitor progress, String task) throws IOException, BaseException, PeerDatabaseException, SyncLogicException, DatabaseLockedException {
        writeOpcode(SyncServer.MSG_SUBMIT);

        int size = changes.size();
        output.writeInt(size);
        if(progress != null) {
            progress.beginTask(transferLabel, size + 1);
        }
        try {
            for(int i = 0; i < size; i++) {
                ChangeBatch changeBatch = (ChangeBatch) changes.get(i);
                changeBatch.write(output);
                if(progress != null) progress.worked(1);
            }
            output.writeByte(changeType);
            output.flush();
        } finally {
            if(progress != null) progress.done();
        }


        checkStatus();
        awaitCompletion(progress, task);
        return ChangeList.read(input);
    }

    /**
     * Here the change-type byte precedes the count, whereas submitChanges and replaceItems send it
     * after the items, so the server must read each message in its own order.
     */
    public void applyRecords(List records, byte changeType, IProgressMonitor progress, String task) throws BaseException, IOException {
        writeOpcode(SyncServer.MSG_APPLY);
        output.writeByte(changeType);
        int size = records.size();
        output.writeInt(size);
        if(progress != null) {
            progress.beginTask(transferLabel, size + 1);
        }
        try {
            for(int i = 0; i < size; i++) {
                ItemUpdate itemUpdate = (ItemUpdate) records.get(i);
                itemUpdate.writeTo(output, true);
                if(progress != null) progress.worked(1);
            }
            output.flush();
        } finally {
            if(progress != null) progress.done();
        }
        checkStatus();
        awaitCompletion(progress, task);
    }

    /**
     * Only the ids of the given batches are sent; reply record i is attached to ids.get(i) through
     * setChange, so the server must answer in request order.
     */
    public List queryItems(List ids, byte changeType, IProgressMonitor progress, String task) throws IOException, BaseException {
        writeOpcode(SyncServer.MSG_QUERY);
        int size = ids.size();
        output.writeInt(size);
        if(progress != null) {
            progress.beginTask(transferLabel, size + 1);
        }
        try {
            for(int i = 0; i < size; i++) {
                ChangeBatch changeBatch = (ChangeBatch) ids.get(i);
                changeBatch.getId().serialize(output);
                if(progress != null) progress.worked(1);
            }
            output.writeByte(changeType);
            output.flush();
        } finally {
            if(progress != null) progress.done();
        }

        checkStatus();
        awaitCompletion(progress, task);
        int changed = input.readInt();
        if(progress != null) {
            progress.beginTask(transferLabel, changed);
        }
        try {
            // The check sits inside the try so the monitor is still closed when the reply count
            // differs from the request count.
            if(changed != size) {
                throw new ProtocolException();
            }
            List itemUpdates = new ArrayList(changed);
            for(int i = 0; i < changed; i++) {
                ItemUpdate itemUpdate;
                // The change type picks the decoder: 0 reads FolderRecord, 1 ObjectRecord, 2
                // ChildrenItem; for example type 1 with three ids reads three ObjectRecords. Any
                // other type fails only after the request was already sent.
                switch(changeType) {
                    case 0:
                        itemUpdate = FolderRecord.readFrom(input, false);
                        break;
                    case 1:
                        itemUpdate = ObjectRecord.readFrom(input, false);
                        break;
                    case 2:
                        itemUpdate = ChildrenItem.readFrom(input, false);
                        break;
                    default:
                        throw new AssertionError();
                }
                ChangeBatch changeBatch = (ChangeBatch) ids.get(i);
                itemUpdate.setChange(changeBatch);
                itemUpdates.add(itemUpdate);
                if(progress != null) progress.worked(1);
            }
            return itemUpdates;
        } finally {
            if(progress != null) progress.done();
        }
    }

    /**
     * Same upload layout as submitChanges, but the request has no reply body beyond the status and
     * completion polling.
     */
    public void replaceItems(List items, byte changeType, IProgressMonitor progress, String task) throws IOException, BaseException {
        writeOpcode(SyncServer.MSG_REPLACE);
        int size = items.size();
        output.writeInt(size);
        if(progress != null) {
            progress.beginTask(transferLabel, size + 1);
        }
        try {
            for(int i = 0; i < size; i++) {
                ChangeBatch changeBatch = (ChangeBatch) items.get(i);
                changeBatch.write(output);
                if(progress != null) progress.worked(1);
            }
            output.writeByte(changeType);
            output.flush();
        } finally {
            if(progress != null) progress.done();
        }
        checkStatus();
        awaitCompletion(progress, task);
    }




    // ------------------------------------------------------------------------
    // Low level protocol implementation
    // ------------------------------------------------------------------------

    private void checkStatus() throws IOException, BaseException {
        // Exactly one status is consumed; rethrow converts an error status into the matching
        // exception.
        RemoteStatus status = RemoteStatus.read(input);
        status.rethrow();
    }
    private void writeOpcode(int opcode) throws IOException {
        // write(int) emits only the low eight bits, so every opcode is one byte on the wire.
        output.write(opcode);
    }

    public void login(int clientVersion, byte[] credentials) throws BaseException, IOException {
        writeOpcode(SyncServer.MSG_LOGIN);
        // The client version and the length of the credentials go ahead of the credentials.
        output.writeInt(clientVersion);
        // writeInt is four big-endian bytes, so a three-byte credential yields a message of 1 + 4
        // + 4 + 3 = 12 bytes.
        output.writeInt(credentials.length);
        output.write(credentials);
        output.flush();
        checkStatus();
    }


    // ------------------------------------------------------------------------
    // lifecycle
    // ------------------------------------------------------------------------

    public void discard() {
        try {
            // Closing the DataOutputStream flushes buffered request bytes before closing; nulling
            // each stream field makes a repeated call skip it.
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            // ignore - we're discarding anyway
        }

    }

    // ------------------------------------------------------------------------
    // Not used
    // ------------------------------------------------------------------------

    public UniqueID getId() throws BaseException, IOException {
        // These SyncEndpoint methods throw AssertionError as soon as they are called, so nothing
        // is written to the stream.
        throw new AssertionError();
    }

    public long getVersion() throws BaseException, IOException {
        throw new AssertionError();
    }

    public void abort() throws BaseException, IOException {
        throw new AssertionError();
    }



    public void onSlow() throws BaseException, IOException {
        // Retry callback: sends MSG_SYNC as a complete request and waits for its status.
        writeOpcode(SyncServer.MSG_SYNC);
        output.flush();
        checkStatus();
    }
}
