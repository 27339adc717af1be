package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.SyncLogicException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one sync between two endpoints: exchanges change lists per mode, resolves conflicts, then
 * pushes records both ways.
 */
public class SyncEngine {

   private static final String PROGRESS_SUFFIX = "/32";

   static class SyncPlan {
      List localPending = new ArrayList();
      List remotePending = new ArrayList();
      List resolved = new ArrayList();
   }

   /*
    * Note on progress tracking:
    * 
    * Each processing step is given the progress monitor and a task name of the form "N/32",
    * where N numbers the step within the whole sync: ten steps per mode, then 31 and 32
    * for the final steps on both endpoints.
    */

   SyncEndpoint local;
   SyncEndpoint remote;

   public SyncEngine(SyncEndpoint local, SyncEndpoint remote) throws StorageException {
      this.local = local;
      this.remote = remote;
   }

   public void sync(int clientVersion, byte[] credentials, IProgressMonitor monitor) throws BaseException, IOException {

      try {

         // Log in to the remote endpoint
         remote.login(clientVersion, credentials);

         // Both vectors are read once, before any mode runs, so every mode selects changes against
         // the state at the start of the sync.
         VersionVector remoteVv = remote.getObjectIds();
         VersionVector localVv = local.getObjectIds();

         // offset = mode * 10 gives each mode its own ten task numbers: mode 1 uses 11/32 to
         // 20/32.
         for (byte mode = SyncMetadata.defaultMode; mode < SyncMetadata.defaultMode
               + SyncMetadata.activeMode; mode++) {

            // Exchange change lists in both directions
            SyncDiff diff = new SyncDiff();
            int offset = mode * 10;

            // fetch-changes from remote
            String task = "" + (offset + 1) + PROGRESS_SUFFIX;
            List remoteChanges = remote.fetchChanges(localVv, mode, monitor, task);

            // submit-changes to local
            task = "" + (offset + 2) + PROGRESS_SUFFIX;
            diff.local = local.submitChanges(remoteChanges, mode, monitor, task);

            // fetch-changes from local
            task = "" + (offset + 3) + PROGRESS_SUFFIX;
            List localChanges = local.fetchChanges(remoteVv, mode, monitor, task);

            // submit-changes to remote
            task = "" + (offset + 4) + PROGRESS_SUFFIX;
            diff.remote = remote.submitChanges(localChanges, mode, monitor, task);

            // Figure out the effective update
            SyncPlan plan = buildPlan(diff, mode);

            // Send updates to local
            // query-items from remote
            task = "" + (offset + 5) + PROGRESS_SUFFIX;
            List remoteUpdates = remote.queryItems(plan.localPending, mode, monitor, task);

            // apply-records on local
            task = "" + (offset + 6) + PROGRESS_SUFFIX;
            local.applyRecords(remoteUpdates, mode, monitor, task);

            // replace-items on local
            task = "" + (offset + 7) + PROGRESS_SUFFIX;
            // Runs after applyRecords. For conflicting items the merged batch from plan.resolved
            // is then the last metadata written.
            local.replaceItems(plan.resolved, mode, monitor, task);

            // Send updates to remote
            // query-items from local
            task = "" + (offset + 8) + PROGRESS_SUFFIX;
            List localUpdates = local.queryItems(plan.remotePending, mode, monitor, task);

            // apply-records on remote
            task = "" + (offset + 9) + PROGRESS_SUFFIX;
            remote.applyRecords(localUpdates, mode, monitor, task);

            // replace-items on remote
            task = "" + (offset + 10) + PROGRESS_SUFFIX;
            remote.replaceItems(plan.resolved, mode, monitor, task);
         }

         // Final step at local and remote
         local.prepare(monitor, "31" + PROGRESS_SUFFIX);
         remote.prepare(monitor, "32" + PROGRESS_SUFFIX);

      }
      catch (Throwable t) {
         // Roll back the local side
         local.abort();

         if (t instanceof BaseException) {
            throw (BaseException) t;
         }
         if (t instanceof IOException) {
            throw (IOException) t;
         }
         if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
         }
         if (t instanceof Error) {
            throw (Error) t;
         }
         throw new AssertionError(t); // shouldn't happen
      }
      finally {
         // An IOException or BaseException from finishSync is ignored, so both endpoints are
         // always discarded, on success or failure, and an earlier error is not masked.
         try {
            remote.finishSync();
         }
         catch (IOException ignore) {
         }
         catch (BaseException ignore) {
         }
         finally {
            remote.discard();
         }
         local.discard();
      }

   }

   /**
    * localPending lists items to query on remote and apply locally, and remotePending the reverse.
    * For a conflict pair, incoming comes from local and existing from remote.
    */
   private SyncPlan buildPlan(SyncDiff diff, byte mode) throws BaseException, IOException {
      SyncPlan plan = new SyncPlan();

      for (Iterator i = diff.local.changes.iterator(); i.hasNext();) {
         plan.localPending.add(i.next());
      }

      for (Iterator i = diff.remote.changes.iterator(); i.hasNext();) {
         plan.remotePending.add(i.next());
      }

      // Only the counts are compared, not the pairs themselves.
      if (diff.remote.conflicts.size() != diff.local.conflicts.size()) {
         throw new SyncLogicException("non-symetric conflict");
      }

      for (Iterator i = diff.remote.conflicts.iterator(); i.hasNext();) {
         ChangePair pair = (ChangePair) i.next();
         ChangeBatch merged;

         try {
            // Works on a clone so that the pair's incoming batch, which may also be queued below,
            // keeps its own vector and revision.
            merged = (ChangeBatch) pair.incoming.clone();
         }
         catch (CloneNotSupportedException e) {
            throw new Error(); // shouldn't happen
         }

         merged.getVector().mergeFrom(pair.existing.getVector());
         merged.getVector().put(local.getId(), local.getVersion());

         // The merged revision is the larger of the two.
         if (pair.existing.getRevision() > merged.getRevision()) {
            merged.setRevision(pair.existing.getRevision());
         }

         plan.resolved.add(merged);

         // In mode 0, a deletion on either side is pushed to the other side. The revision rule
         // below still applies, so the same batch can be queued twice.
         if (mode == 0) {
            if (pair.incoming.isDeleted() && !pair.existing.isDeleted()) {
               plan.remotePending.add(pair.incoming);
            }

            if (!pair.incoming.isDeleted() && pair.existing.isDeleted()) {
               plan.localPending.add(pair.existing);
            }
         }

         // On equal revisions the remote version wins.
         if (pair.incoming.getRevision() > pair.existing.getRevision()) {
            plan.remotePending.add(pair.incoming);
         }
         else {
            plan.localPending.add(pair.existing);
         }
      }

      return plan;
   }

}
