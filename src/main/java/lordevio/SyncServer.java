package lordevio;

import com.fensalix.db.Database;
import com.fensalix.db.IKeyManagerProvider;
import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.LockingReason;
import com.fensalix.db.Log;
import com.fensalix.db.SyncServerParams;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.StorageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A server that lets clients sync with the local database over SSL.
 * 
 *
 */
public class SyncServer extends ServerBase implements Runnable  {

    /**
     * Maximum number of times we will tolerate a failed login
     */
    private static final int MAX_FAILED_LOGINS = 3;
    
    /**
     * Seconds of delay for each failed login beyond the limit
     */
    private static final int DELAY_FACTOR = 30;
    
    /**
     * Server's logging message
     */
    private static final String LOG_MESSAGE = "Serving a sync client";
    
    /**
     * 1000 ms timeout on accepting connections
     */
    static final int ACCEPT_TIMEOUT_MS = 1000;
    
    /**
     * 25 sec read timeout on client sockets
     */
    static final int CLIENT_TIMEOUT_MS = 25 * 1000;
    
    /**
     * Server socket buffer sized
     */
    static final int BUFFER_SIZE = 32768;

    /**
     * The server polls the server socket for connections every so often
     * to see if its running or if it should stop
     */
    private static final int POLL_INTERVAL_MS = 500;

    //
    // Protocol message types
    // 
    
    /**
     * Noop
     */
    static final byte MSG_NOOP = 0x00;
    
    /**
     * Login 
     */
    static final byte MSG_LOGIN = 0x01;
    
    /**
     * Logout 
     */
    static final byte MSG_LOGOUT = 0x02;
    
    /**
     * Request the list of object ids
     */
    static final byte MSG_FETCH_IDS = 0x03;
    
    /**
     * Only acknowledged
     */
    static final byte MSG_SYNC = 0x09;
    
    /**
     * Check progress
     */
    static final byte MSG_STATUS = 0x0A;
    
    /**
     * Fetch changes for a version vector; after enough failed
     * login attempts the response is delayed and refused instead
     * 
     */
    static final byte MSG_FETCH_CHANGES = 0x0B;
    
    /**
     * Submit changes for a sync
     */
    static final byte MSG_SUBMIT = 0x0C;
    
    /**
     * Prepare for a sync
     */
    static final byte MSG_PREPARE = 0x0D;
    
    /**
     * Apply records
     */
    static final byte MSG_APPLY = 0x0E;
    
    /**
     * Query database for list of items 
     */
    static final byte MSG_QUERY = 0x0F;
    
    /**
     * Replaces items 
     */
    static final byte MSG_REPLACE = 0x10;

    /**
     * Creator of database instance we are being asked to serve
     */
    private DatabaseProvider databaseProvider;
    
    /**
     * Indicates whether or not we logged the client in
     */
    private boolean loggedIn;
    
    private boolean pendingWork;

    /**
     * Database session to use to interact with this client
     */
    private DbSyncStore session;
    
    /**
     * Server to client data stream
     */
    private DataOutputStream out;
    
    /**
     * Client to server data stream
     */
    private DataInputStream in;
    
    /**
     * Indicates that we started a progress bar and need to notify the UI when we are done
     */
    private boolean progressActive;
    
    /**
     * Status of the running task, including its progress
     */
    private RemoteStatus status;
    
    /**
     * Stores results of the operation
     */
    private Object result;
    
    /**
     * Progress monitor passed to tasks, its progress is reported to the client through the status
     */
    private ProgressReporter monitor = new ProgressReporter();
    
    /**
     * Factory for the SSL server socket
     */
    private SSLServerSocketFactory sslSocketFactory;
    
    /**
     * server sync params (where to listen for connections, which connections to refuse, etc)
     */
    private SyncServerParams params;

    /**
     * A thread that runs the server loop
     */
    private Thread thread;
    
    /**
     * Runs actions in a background thread
     */
    private TaskRunner taskRunner;
    
    /**
     * Source of key material
     */
    private IKeyManagerProvider keyProvider;

    /**
     * Registered listeners
     */
    ArrayList listeners = new ArrayList();
    
    /**
     * The listening socket
     * 
     */
    private SSLServerSocket serverSocket;

    /**
     * Whether the server is started
     */
    boolean started;
    
    /**
     * Number of failed login attempts we saw
     */
    private int failedLogins;

    /**
     * Create a new sync server, server is not started until {@link #start()}
     * 
     * @param databaseProvider the source of databases to be synced
     * @param keyProvider a source of key material
     */
    public SyncServer(DatabaseProvider databaseProvider, IKeyManagerProvider keyProvider) {
        this.databaseProvider = databaseProvider;
        this.keyProvider = keyProvider;
    }
    
    /**
     * Returns true if we are ready to create a server socket, returns false if ssl hasn't been initialized yet
     */
    private boolean isSslReady() {
        if(sslSocketFactory != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Initializes SSL, using key material from our key provider
     */
    private void initSsl() {
        try {
            SSLContext sslContext =  SSLContext.getInstance("TLS");
            
            sslContext.init(
                    keyProvider.getKeyManagers(),
                    null, // default trust manager
                    null // automatic
            );
	    sslSocketFactory = sslContext.getServerSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e); // this is not recoverable
        } catch (KeyManagementException e) {
            throw new Error(e); // this is not recoverable
        }
    }

    
    /**
     * Open the listening server socket, closing any previous one. Accepts
     * time out after a second so the server loop can check whether it is
     * still started
     * 
     * @throws IOException
     */
    private void openServerSocket() throws IOException {
        
        // kill old server
        if(serverSocket != null) {
            serverSocket.close();
        }
        
        // create new socket
        serverSocket = (SSLServerSocket)sslSocketFactory.createServerSocket();
        serverSocket.setReuseAddress(true);
        InetSocketAddress endpoint = new InetSocketAddress(params.port);
	serverSocket.bind(endpoint);
	serverSocket.setSoTimeout(ACCEPT_TIMEOUT_MS);	        
	serverSocket.setReceiveBufferSize(BUFFER_SIZE);
        
    }

    /**
     * Add an interested event listener
     * 
     * @param listener
     */
    public void addListener(SyncServerListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove an interested listener
     * 
     * @param listener
     */
    public void removeListener(SyncServerListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Called to notify observers that we are starting to sync with a client
     */
    private void fireStarted() {
        synchronized(listeners) {
            Iterator i = listeners.iterator();
            while(i.hasNext()) {
                SyncServerListener listener = (SyncServerListener)i.next();
                listener.syncStarted();
            }
        }
    }

    /**
     * Called to notify observers that we are finished with a client
     */
    private void fireStopped() {
        synchronized(listeners) {
            Iterator i = listeners.iterator();
            while(i.hasNext()) {
                SyncServerListener listener = (SyncServerListener)i.next();
                listener.syncFinished();
            }
        }
    }
    
    /**
     * Update parameters for this server, it will stop then start the server thread if needed.
     * 
     * @param params new server parameters
     * @throws IllegalArgumentException if the parameters are null
     * @throws IOException if there is a problem
     */
    public synchronized void updateParams(SyncServerParams params) throws IOException {
        if(params == null) throw new IllegalArgumentException();
        if (this.params != null && this.params.equals(params)) return;
        if(!this.started) {
            this.params = params;
        } else {
            stop();
            this.params = params;
            start();
        }
    }

    /**
     * Starts listening for client connections over SSL. A client must log in
     * before it is allowed to sync.
     * 
     * The controlling thread must call {@link #stop()} at a reasonable time to assure a proper shutdown of server threads.
     * 
     * @throws IOException if there is a trouble opening a socket
     */
    public synchronized void start() throws IOException {
        
        // If we are already started don't do anything
        if(started) return;
        
        // Try to initialize SSL, if it wasn't initialized before
        if(!isSslReady()) {
            initSsl();
        }

        // Open up a listening socket
        openServerSocket();

        // If we don't have a server background thread start one
        if(thread == null) {

            thread = new Thread(this);
            thread.setName("Sync Server");
            thread.setDaemon(true);
            thread.start();
            
        }
        
        // Notify observers that we are running
        started = true;
        notifyStateChanged();

    }

    /**
     * Stop serving clients
     */
    public synchronized void stop() {
        
        // If we are not started don't do anything
        if (!started) return;
        
        try {
            // Close the socket
            serverSocket.close();
        } catch (IOException e) {
            // we don't care at this point
        }
        
        // Notify observers that we are not really running
        started = false;
        notifyStateChanged();

    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Method that runs in a background thread
     */
    public void run() {
        
        while(true) {
            try {
                
                // Only accept connections while the server is started
                SSLServerSocket ss = null;
                synchronized (this) {
                    if (started) {
                        ss = serverSocket;
                    }
                }
                
                if (ss != null) {
                    // normal
                    Socket s = ss.accept();
                    serveClient(s);
                }
            } catch (SocketTimeoutException e) {
                // this is normal
            } catch(SocketException e) {
		Log.error(LOG_MESSAGE, e);
            } catch (IOException e) {
		Log.error(LOG_MESSAGE, e);
            } catch (Throwable t) {
                Log.error(LOG_MESSAGE, t);
            }
            try {
                // sleep about half a second, before continuing to the next iteration of this loop
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Here we interact with the client until they are done syncing with the server.
     * 
     * @param s
     * @throws SocketException
     * @throws IOException
     */
    private void serveClient(Socket s) throws SocketException, IOException {

	try {

	    // adjust timeouts
	    s.setSoTimeout(CLIENT_TIMEOUT_MS);

	    // adjust buffer sizes
	    s.setSendBufferSize(BUFFER_SIZE);
	    BufferedOutputStream bufferedOut = new BufferedOutputStream(s.getOutputStream(), BUFFER_SIZE);
	    this.out = new DataOutputStream(bufferedOut);
	    BufferedInputStream bufferedIn = new BufferedInputStream(s.getInputStream(), BUFFER_SIZE);
	    this.in = new DataInputStream(bufferedIn);

	    // Start task thread
	    taskRunner = new TaskRunner();
	    taskRunner.start();
	    
	    handleRequests();

	} finally {

	    // Stop task thread
	    taskRunner.stop();
	    taskRunner = null;

	    if(out != null) out.close();
	    if(in != null) in.close();
	    s.close();
	}
    }

    /**
     * Reads and answers client requests until the client logs out
     * 
     * @throws IOException
     */
    private void handleRequests() throws IOException {
	this.loggedIn = false;
	this.pendingWork = false;
	this.session = null;
	boolean done = false;
	boolean fetched = false;
	try {
	    while(!done) {
		byte op = in.readByte();
                try {
                    switch(op) {
                        case MSG_FETCH_IDS:                 
                            if(isLoginLocked()) { 
                                // too many failed logins, answer with an empty id list
                                VersionVector empty = new VersionVector(0); 
                                this.sendOk();
                                empty.write(out);
                            } else {
                                this.sendIds();
                            }
                            break;
                        case MSG_LOGIN:
                            handleLogin();
                            break;
                        case MSG_SYNC:
                            this.sendOk();
                            break;
                        case MSG_SUBMIT:
                        case MSG_APPLY:
                        case MSG_PREPARE:
                        case MSG_QUERY:
                        case MSG_REPLACE:
                            runCommand(op);
                            if(op == MSG_PREPARE) fetched = true; 
                            break;
                        case MSG_STATUS:
                            sendResponse();
                            break;
                        case MSG_FETCH_CHANGES:
                            if(isLoginLocked()) {
                                delayLogin();
                            } else {
                                runCommand(op);
                            }
                            break;
                        case MSG_LOGOUT:
                            done = true;
                            this.sendOk();
                            break;
                        default:
                            throw new ProtocolException();
                    }
                } catch(BaseException e) {
                    sendException(e);
                }
		out.flush();
	    }
	} finally {
	    try {
                if(!fetched && session != null) {
                    try {
                        session.abort();
                    } catch(BaseException e) {
                        // don't care
                    }
                }
		if(loggedIn) {
		    try {
			databaseProvider.provideDatabase().logOut(500);
		    } catch(Throwable t) {
			Log.error(LOG_MESSAGE, t);
		    }
		}
		if(this.pendingWork) {
		    databaseProvider.provideDatabase().unlockWrite();
		}
	    } finally {
		if(progressActive) {
		    progressActive = false;
		    fireStopped();
		}
	    }
	}
    }

    /**
     * Handle login request
     * 
     * @throws IOException
     * @throws BaseException
     * 
     */
    private void handleLogin() throws IOException, BaseException {
	
	// read the client's version value and its login credentials
	int clientVersion = in.readInt();
	int length = in.readInt();
	if(length < 0 || length > BUFFER_SIZE) throw new ProtocolException();
	byte[] credentials = new byte[length];
	in.readFully(credentials);
	
	// Try to login the database 
	Database db = databaseProvider.provideDatabase();
	db.setClientVersion(clientVersion); 
	db.lock(LockingReason.SERVING_REMOTE_SYNC_REQUEST);
	pendingWork = true;
	try {
            // Login with the database
            if(!db.isLoggedInLocally()) {
                db.logIn(credentials, true);
                loggedIn = true;
                this.session = db.getSyncStore();
            } else {
                this.session = db.getSyncStore();
                if(!session.verifySignature(credentials)) {
                    throw new LoginException();
                }
            }
            
            // clear the number of failed logins
            this.failedLogins = 0;
            
        } catch(LoginException e) {
            
            // count failed logins
            failedLogins++;
            
            // a failed login never keeps a sync session
            this.session = null;
            
            // below the limit the failure goes to the caller; once
            // too many logins have failed it is swallowed and later
            // requests are delayed and refused instead
            if(!isLoginLocked()) throw e;

        }

	// Once login is complete, we might be ready to serve clients
	if(this.params.shouldRefuseAllConnections) {
	    // a refused client keeps no sync session, so its later requests are refused too
	    this.session = null;
	    throw new BaseException(params.reasonForRefusingAllConnections);
	}
	
	// now we know we are going to sync
	sendOk();
	progressActive = true;
	fireStarted();

    }

    /**
     * Once we see too many fail logins, we start delaying login requests
     * @return
     */
    private boolean isLoginLocked() {
        if(failedLogins > MAX_FAILED_LOGINS) return true;
        return false;
    }
    
    private void delayLogin() throws IOException, StorageException {
        VersionVector.read(in); // skip over inputs
        in.readByte(); // skip over inputs
	runTask(new TaskRunner.Action() {
	    @Override
	    public void run() throws Exception {
		int cycles = (failedLogins - MAX_FAILED_LOGINS) * DELAY_FACTOR;
		monitor.beginTask("dalay",cycles);
		try {
		    for(int i = 0; i < cycles; i++) {
			Thread.sleep(1000);
			monitor.worked(1);
		    }
		} finally {
		    monitor.done();
		}
		throw new LoginException();
	    }
	});

    }

    /**
     * Run a command
     * @param msg
     * @throws IOException
     * @throws StorageException
     */
    private void runCommand(byte msg) throws IOException, StorageException {
	TaskRunner.Action action = createTask(msg);
	if(session == null) {
	    runTask(new TaskRunner.Action() {
		@Override
		public void run() throws Exception {
		    throw new LoginException();
		}
	    });
	    return;
	}
	runTask(action);
    }

    /**
     * Run an action
     * @param action
     * @throws IOException
     */
    private void runTask(TaskRunner.Action action) throws IOException  {
	this.status = RemoteStatus.byteTag();
	this.result = null;
	taskRunner.submit(action);
	sendOk();
    }
    
    /**
     * Create a task
     * @param msg
     * @return
     * @throws IOException
     * @throws StorageException 
     */
    private TaskRunner.Action createTask(byte msg) throws IOException, StorageException {
        switch(msg) {
            case MSG_SUBMIT:
                final int submitCount = in.readInt();
                final List submitted = new ArrayList(submitCount);
                for(int i = 0; i < submitCount; i++) {
                    submitted.add(ChangeBatch.read(in));
                }
                final byte submitMode = in.readByte();
                return new TaskRunner.Action() {
                    public void run() throws Exception {
                        result = session.submitChanges(submitted,submitMode,monitor,null);                            
                    }
                };
            case MSG_FETCH_CHANGES:
                final VersionVector fetchVector = VersionVector.read(in);
                final byte fetchMode = in.readByte();
                return new TaskRunner.Action() {
                    public void run() throws Exception {
                        result = session.fetchChanges(fetchVector,fetchMode,monitor,null);
                    }
                };
            case MSG_APPLY:
                final byte applyMode = in.readByte();
                int applyCount = in.readInt();
                final List records = new ArrayList(applyCount);
                for(int i = 0; i < applyCount; i++) {
                    ItemUpdate response;
                    switch(applyMode) {
                        case 0:
                             response = FolderRecord.readFrom(in, true);
                             break;
                        case 1:
                            response = ObjectRecord.readFrom(in, true);
                            break;
                        case 2:
                            response = ChildrenItem.readFrom(in, true);
                            break;
                        default:
                            throw new AssertionError();
                    }
                    records.add(response);
                }
                return new TaskRunner.Action() {
                    public void run() throws Exception {
                        session.applyRecords(records,applyMode,monitor,null);
                    }
                };
            case MSG_REPLACE:
                int replaceCount = in.readInt();
                final List replaceItems = new ArrayList(replaceCount);
                for(int i = 0; i < replaceCount; i++) {
                    replaceItems.add(ChangeBatch.read(in));
                }
                final byte replaceMode = in.readByte();
                return new TaskRunner.Action() {
                    public void run() throws Exception {
                        session.replaceItems(replaceItems,replaceMode,monitor,null);
                    }
                };
                
            case MSG_QUERY:
                final int queryCount = in.readInt();
                final List ids = new ArrayList(queryCount);
                for(int i = 0; i < queryCount; i++) {
                    ids.add(UniqueID.deserialize(in));
                }
                final byte queryMode = in.readByte();
                return new TaskRunner.Action() {
                    public void run() throws Exception {
                        result = session.findItems(ids,queryMode,monitor,null);
                    }
                };
                
            case MSG_PREPARE:
                return new TaskRunner.Action() {
                    public void run() throws Exception {
                        session.prepare(monitor,null);
                    }
                };
            default:
                throw new AssertionError(); 
        }
    }

    
    /**
     * Send a success status
     * @throws IOException
     */
    private void sendOk() throws IOException {
	RemoteStatus.success().write(out);
    }

    /**
     * Send the task's status, if it succeeded then its result follows
     * @throws IOException 
     * @throws StorageException 
     */
    private void sendResponse() throws IOException, StorageException {
	RemoteStatus s = this.status;
	try {
	    if(taskRunner.isFinished()) {
		s = RemoteStatus.success();
	    }
	} catch(InvocationTargetException e) {
	    s = RemoteStatus.fromThrowable(e.getCause());
	}
	s.write(out);
	if(s.isSuccess()) {
	    writeResult(this.result);
	}
    }

    private void writeResult(Object object) throws IOException, StorageException {
	if(object instanceof List) {
	    List list = (List)object;
	    int count = list.size();
	    out.writeInt(count);
	    for(int i = 0; i < count; i++) {
		Object item = list.get(i);
		if(item instanceof ChangeBatch) {
		    ((ChangeBatch)item).write(out); 
		} else if(item instanceof ItemUpdate) {
		    ((ItemUpdate)item).writeTo(out, false);
		} else {
		    throw new AssertionError();
		}
	    }
	} else if(object instanceof SyncDiff.ChangeList){
	    ((SyncDiff.ChangeList)object).write(out);
	}
    }

    /**
     * Send list of ids
     * @throws IOException
     */
    private void sendIds() throws IOException {
	if(session == null) {
	    sendException(new LoginException());
	    return;
	}
	try {
	    VersionVector versionVector = session.getDatabase().readVersionVector(); 
	    sendOk();
	    versionVector.write(out);
	} catch(StorageException e) {
	    sendException(e);
	}
    }

    /**
     * Sends an exception
     * @param e
     * @throws IOException
     */
    private void sendException(BaseException e) throws IOException {
        RemoteStatus.fromThrowable(e).write(out);
    }

    public synchronized void shutdown() {
        if(isStarted()) {
            stop();
        }
    }

    /**
     * Returns server's sync parameters
     */
    public SyncServerParams getSyncParams() {
        return params;
    }
    
    /**
     * Implementation of keeping track of progress
     * 
     *
     */
    private class ProgressReporter implements IProgressMonitor {
	float total;
	int worked;

	public void beginTask(String name, int totalWork) {
	    this.total = totalWork;
	    this.worked = 0;
	    status.byteValue = 0;
	}

	public void done() {
	    status.byteValue = 100;
	}

	public void worked(int units) {
	    worked += units;
	    status.byteValue = (byte)((((float)worked / total)) * 100f);
	}
    }

    /**
     * Listener for client sync sessions
     * 
     */
    public interface SyncServerListener extends EventListener {
        
        /**
         * Called when a client has logged in and syncing begins
         */
        public void syncStarted();
        
        /**
         * Called when serving that client has ended
         */
        public void syncFinished();
    }
    
    public Object getParams() {
        return getSyncParams();
    }

    public void setParams(Object params) throws IOException {
        updateParams((SyncServerParams)params);
    }

}
