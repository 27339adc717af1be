package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.StorageException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import lordevio.SyncDiff.ChangeList;

/** Wrapper for a sync endpoint whose operations may be slow.
 *  Operations are run on a background task runner while the
 *  calling thread polls for completion and notifies a callback
 *  periodically while the operation is still running.
 */
public class RetryingStorage implements SyncEndpoint
{
    /** Interval in ms at which the callback is notified while waiting */
    private static final int CALLBACK_INTERVAL_MS = 12500;

    /** Factor to increase the polling delay by */
    private static final float BACKOFF_FACTOR = 1.1F;

    /** Maximum polling delay in ms */
    private static final int MAX_DELAY_MS = 200;

    /** Initial polling delay in ms */
    private static final int INITIAL_DELAY_MS = 5;

    DbSyncStore store;

    /** Runs the store operations in the background */
    TaskRunner runner;

    /** Callback object */
    RetryCallback callback;

    /** Result of previous operation  */
    Object result;

    /** Construct new retrying storage 
     * 
     * @param store wrapped storage
     * @param callback notified while an operation is still running
     */
    public RetryingStorage(DbSyncStore store, RetryCallback callback)
    {
        this.callback = callback;
        this.store = store;
        this.runner = new TaskRunner();
        this.runner.start();
    }

    /** Rethrows the cause of the execution exception if it is a
     *  BaseException, RuntimeException or Error.
     * 
     * @param e execution exception 
     * @throws BaseException if the cause is a BaseException
     */
    private void rethrowCause(InvocationTargetException e) throws BaseException
    {
        if (e.getCause() instanceof BaseException)
        {
            throw (BaseException)e.getCause();
        }
        if (e.getCause() instanceof RuntimeException)
        {
            throw (RuntimeException)e.getCause();
        }
        if (e.getCause() instanceof Error)
        {
            throw (Error)e.getCause();
        }
    }

    /** Run an operation on the task runner and wait until it is done,
     *  notifying the callback periodically while waiting. */
    private void runWithRetry(TaskRunner.Action action) throws BaseException, IOException
    {
        // start operation
        runner.submit(action);

        // remember when we started for callback notification
        long startedRetries = System.currentTimeMillis();

        try
        {
            int delay = INITIAL_DELAY_MS;

            while (true)
            {
                try
                {
                    if (delay < 20)
                    {
                        Thread.yield();
                    }
                    else
                    {
                        Thread.sleep(delay);
                    }
                }
                catch (InterruptedException e)
                {
                }

                // see if the task is done yet
                if (runner.isFinished())
                {
                    return;
                }

                // increase our delay a bit
                delay = (int) (delay * BACKOFF_FACTOR);

                if (delay > MAX_DELAY_MS)
                {
                    delay = MAX_DELAY_MS;
                }

                // notify callback if the operation takes long
                long now = System.currentTimeMillis();
                if (now - startedRetries > CALLBACK_INTERVAL_MS)
                {
                    startedRetries = now;
                    try
                    {
                        callback.onSlow();
                    }
                    catch (Throwable e)
                    {
                    }
                }
            }
        }
        catch (InvocationTargetException e)
        {
            rethrowCause(e);
        }
    }

    /******************************************************************/
    /* Functions implementing SyncEndpoint via the task runner.       */
    /******************************************************************/

    /** 
     * Submit changes to the wrapped store.
     * 
     * @param records changes to submit
     * @param mode sync mode
     * @param monitor progress monitor
     * @param task task name for the progress monitor
     * @return result of the wrapped store
     * @throws BaseException
     * @throws IOException
     */
    public ChangeList submitChanges(final List records, final byte mode, final IProgressMonitor monitor, final String task)
            throws BaseException, IOException
    {
        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                result = store.submitChanges(records, mode, monitor, task);
            }
        });

        return (ChangeList) result;
    }

    /** Apply records to the wrapped store.
     * 
     * @param records records to apply
     * @param mode sync mode
     * @param monitor progress monitor
     * @param task task name for the progress monitor
     * @throws BaseException
     * @throws IOException
     */
    public void applyRecords(final List records, final byte mode, final IProgressMonitor monitor, final String task)
            throws BaseException, IOException
    {
        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                store.applyRecords(records, mode, monitor, task);
            }
        });
    }

    /** Get a vector containing version numbers of known IDs 
     * 
     * @return version vector containing versions
     * @throws StorageException
     */
    public VersionVector getObjectIds() throws StorageException
    {
        return store.getObjectIds();
    }

    /** Get endpoint ID
     * 
     * @return unique id identifying store
     * @throws BaseException 
     */
    public UniqueID getId() throws BaseException
    {
        return store.getId();
    }

    /** Current store version
     * 
     * @return current DB version
     * @throws BaseException 
     */
    public long getVersion() throws BaseException
    {
        return store.getVersion();
    }

    /** Fetch changes from the wrapped store
     * 
     * @param vector known versions
     * @param mode sync mode
     * @param monitor progress monitor
     * @param task task name for the progress monitor
     * @return list returned by the wrapped store
     */
    public List fetchChanges(final VersionVector vector, final byte mode, final IProgressMonitor monitor,
            final String task) throws BaseException, IOException
    {

        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                result = store.fetchChanges(vector, mode, monitor, task);
            }
        });

        return (List) result;
    }

    /** Replace items in the wrapped store.
     *       
     * @param items items to replace
     * @param mode sync mode
     * @param monitor progress monitor
     * @param task task name for the progress monitor
     * @throws IOException 
     * @throws BaseException
     */
    public void replaceItems(final List items, final byte mode, final IProgressMonitor monitor, final String task)
            throws BaseException, IOException
    {

        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                store.replaceItems(items, mode, monitor, task);
            }
        });
    }

    public List queryItems(final List items, final byte mode, final IProgressMonitor monitor, final String task)
            throws BaseException, IOException
    {
        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                result = store.queryItems(items, mode, monitor, task);
            }
        });

        return (List) result;
    }

    /**
     * Ask sync endpoint to prepare
     * 
     * @param monitor progress monitor
     * @param task task name for the progress monitor
     * @throws BaseException
     * @throws IOException
     */
    public void prepare(final IProgressMonitor monitor, final String task) throws BaseException, IOException
    {

        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                store.prepare(monitor, task);
            }
        });
    }

    /** 
     * Abort in the wrapped store
     * @throws IOException 
     * @throws BaseException 
     *
     */
    public void abort() throws BaseException, IOException
    {
        runWithRetry(new TaskRunner.Action()
        {
            public void run() throws Exception
            {
                store.abort();
            }
        });
    }

    /**
     * Discard the wrapped store and shut down the task runner.
     */
    public void discard()
    {
        store.discard();
        runner.stop();
        runner = null;
    }

    public void login(int clientVersion, byte[] credentials) throws IOException, BaseException
    {
        throw new AssertionError();
    }

    public void finishSync() throws IOException, BaseException
    {
        throw new AssertionError();
    }

    /** Callback notified while an operation is still running */
    interface RetryCallback
    {
        public void onSlow() throws BaseException, IOException;
    }
}
