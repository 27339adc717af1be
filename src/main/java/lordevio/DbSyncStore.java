/*
 * Runs sync operations against a local database whose items are tree nodes found by their UUID
 * property, either in the live tree under the data node or directly under a separate ghosts node
 * that holds deleted items. fetchChanges walks the tree to list nodes whose stored vector compares
 * as relevant against a peer's vector. submitChanges sorts incoming batches into changes to pull
 * and conflicts. queryItems and findItems wrap nodes as records for a mode, while applyRecords and
 * replaceItems write records and resolved batches back and merge their vectors into the stored
 * version vector that getObjectIds returns. prepare commits the database and abort reloads it.
 */
package lordevio;

import com.fensalix.db.IProgressMonitor;
import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.DataException;
import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.ItemException;
import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.PathNotFoundException;
import com.fensalix.db.exceptions.StorageException;
import com.fensalix.db.exceptions.SyncLogicException;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;
import com.fensalix.db.exceptions.UnsupportedOperationException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lordevio.SyncDiff.ChangeList;

/**
 * SyncEndpoint over a local DatabaseManager. login, finishSync and discard do nothing here.
 */
public class DbSyncStore implements SyncEndpoint {

   /**
    * The one database every operation reads and writes; getDatabase hands out this same reference.
    */
   DatabaseManager database;

   public DbSyncStore(DatabaseManager database) {
      this.database = database;
   }

   /**
    * A failed sync is handled by reloading the whole database rather than undoing each applied
    * record one by one.
    */
   public void abort() throws StorageException, ValueFormatException, DatabaseNeedsToBeUpgraded,
      UnsupportedDatabaseVersionException, PathNotFoundException {
      database.reload();
   }

   public DatabaseManager getDatabase() {
      return database;
   }

   public boolean verifySignature(byte[] signature) {
      return database.storage.getStore().checkKey(signature);
   }

   /**
    * The data node is where fetchChanges starts its walk and where applyRecords adds nodes for
    * records it has no match for.
    */
   public Node getRootNode() throws StorageException {
      return database.dataNode;
   }

   /**
    * Return node corresponding to id or null
    * 
    * @param id node uuid
    * @return node or null
    * @throws StorageException error occurred
    */
   public Node findNode(UniqueID id) throws StorageException {
      // First try in main tree
      Node n = findNodeIn(id, getRootNode());
      // A live node wins, and the ghosts are searched only when the main tree has no match, so an
      // id present in both places resolves to the live node.
      if (n != null) {
         return n;
      }

      // Next try in ghosts
      return findNodeIn(id, database.ghostsNode);

   }

   /**
    * Fills one slot per id in list order, searching the main tree first and then the ghosts. Any
    * slot left unfilled stays null, and submitChanges treats that as an item unknown here.
    */
   public Node[] findNodes(List<UniqueID> ids) throws StorageException {

      Node[] out = new Node[ids.size()];
      getRootNode().collectNodesById(out, ids);
      database.ghostsNode.collectNodesById(out, ids);
      return out;

   }

   /**
    * Searches below parent by the UUID property. Zero matches gives null, one gives that node, and
    * more than one is treated as data corruption, since an id must name at most one node.
    */
   private Node findNodeIn(UniqueID id, Node parent) throws StorageException {
      NodeIterator iti = parent.findNodesByProperty(true, Node.JCR_UUID, id);
      if (iti.getSize() == 0) {
         return null;
      }
      if (iti.getSize() == 1) {
         return iti.nextNode();
      }

      throw new DataCorruptionException();
   }

   /**
    * Saves each resolved batch's vector and revision as the node's metadata for the mode. Every
    * batch vector is merged into the stored version vector, which is written once after the loop.
    * Progress is begun with one unit per item but advanced once, after all items are done.
    */
   public void replaceItems(List items, byte mode, IProgressMonitor pm, String taskName) throws StorageException,
      ValueFormatException {
      if (pm != null) {
         pm.beginTask(taskName, items.size());
      }

      try {
         // Starting from the stored vector means the write after the loop keeps what was already
         // recorded and adds each batch's vector on top.
         VersionVector latest = database.readVersionVector();

         for (Iterator i = items.iterator(); i.hasNext();) {

            ChangeBatch batch = (ChangeBatch) i.next();
            Node item = findNode(batch.getId());
            SyncMetadata.saveChangeBatch(item, batch, mode);
            latest.mergeFrom(batch.getVector());
         }

         database.writeVersionVector(latest);

         if (pm != null) {
            pm.worked(1);
         }
      }
      finally {
         // done runs even when a batch throws. In that case the version vector is never written,
         // so no batch counts as recorded.
         if (pm != null) {
            pm.done();
         }
      }
   }

   /**
    * Applies records fetched from a peer. In mode 0 a ghost record dismantles a live match and
    * creates a fresh node under the ghosts node, and a live record with no match gets a new node
    * under the root; name and properties are then copied in. Mode 1 moves a node and mode 2
    * reorders its children, and both skip ids with no local node. A touched node gets the record's
    * vector and revision saved, and each applied record's vector is merged into the stored vector.
    */
   public void applyRecords(List records, byte mode, IProgressMonitor pm, String taskName) throws StorageException,
      SyncLogicException, ItemException {
      if (pm != null) {
         pm.beginTask(taskName, records.size());
      }

      try {
         VersionVector done = database.readVersionVector();

         for (Iterator i = records.iterator(); i.hasNext();) {
            // An UnsupportedOperationException skips the rest of that one record, including its
            // metadata save and vector merge, and the loop goes on with the next record.
            try {
               ItemUpdate update = (ItemUpdate) i.next();
               Node existing = findNode(update.getId());

               VersionVector newVv = update.getChange().getVector();
               long newRevision = update.getChange().getRevision();

               // Only mode 0 may create or delete nodes; the other modes act only on a node that
               // already exists.
               if (mode == 0) {

                  FolderRecord folderUpdate = (FolderRecord) update;

                  if (folderUpdate.isGhost()) {

                     // When deleting nodes remove children first

                     boolean alreadyDeleted = existing != null && isGhost(existing);

                     // A node already under the ghosts node is reused as it is. Otherwise any live
                     // match is removed and replaced by a new node under the ghosts node, which
                     // applyItem then fills.
                     if (!alreadyDeleted) {

                        if (existing != null) {
                           clearChildren(existing);
                        }

                        // ADD to ghosts node
                        existing = database.ghostsNode.addNode("", DatabaseManager.GHOST_TYPE);
                     }
                  }
                  else {
                     if (existing == null) {
                        // A record with no local node becomes a new unnamed child of the data
                        // root; applyItem sets its name right after.
                        existing = getRootNode().addNode("");
                     }
                  }

                  // Runs for ghost and live records alike, so a ghost also takes the record's name
                  // and properties.
                  applyItem(existing, folderUpdate);
               }
               else if (existing != null) {
                  // Only modes 1 and 2 change anything here; any other mode falls through the
                  // switch, yet its metadata is still saved below.
                  switch (mode) {

                  case 1:
                     applyMove(existing, (ObjectRecord) update);
                     break;
                  case 2:
                     applyChildren(existing, (ChildrenItem) update);
                     break;
                  }
               }

               // Skipped when mode 1 or 2 found no local node. The vector is merged either way, so
               // the stored vector still advances past that record.
               if (existing != null) {
                  SyncMetadata.saveEntriesWithCounter(existing, newVv, newRevision, mode);
               }
               done.mergeFrom(newVv);

            }
            catch (UnsupportedOperationException e) {
               // Continue onto other records
            }

            if (pm != null) {
               pm.worked(1);
            }
         }

         // Reached only after every record has been processed. Any exception other than
         // UnsupportedOperationException leaves the stored vector unwritten.
         database.writeVersionVector(done);
      }
      finally {
         if (pm != null) {
            pm.done();
         }
      }

   }

   /**
    * Re-parents each direct child so that only this node is removed, not its subtree. The children
    * are gathered into a list before any is moved, so no move happens while the node's child
    * iterator is still being walked.
    */
   private void clearChildren(Node existing) throws StorageException, UnsupportedOperationException {
      // Move the children to the data root before removing the node

      Node data = getRootNode();

      List children = new ArrayList();
      NodeIterator i = existing.getChildren();
      while (i.hasNext()) {
         children.add(i.nextNode());
      }

      for (Iterator ii = children.iterator(); ii.hasNext();) {
         Node n = (Node) ii.next();
         data.appendChild(n);
      }

      existing.remove();
   }

   /**
    * A node counts as a ghost only when its direct parent is the ghosts node, compared by
    * reference. A node with no parent throws ItemNotFoundException and counts as live.
    */
   private boolean isGhost(Node n) throws StorageException {
      try {
         if (n.getParent() == database.ghostsNode) {
            return true;
         }
      }
      catch (ItemNotFoundException e) {
         return false; // root
      }
      return false;
   }

   /**
    * Makes the node's content match the record. Properties absent from the record disappear, while
    * the node's own "M:" properties stay untouched.
    */
   private void applyItem(Node existing, FolderRecord update) throws StorageException, ValueFormatException {
      existing.setName(update.getName());
      removeProperties(existing);
      copyProperties(existing, update.getProperties());
   }

   private void removeProperties(Node n) throws StorageException {
      // Properties to drop are collected first and removed afterwards, so no removal happens while
      // the cursor is being walked.
      List toRemove = new ArrayList();
      PropertyCursor i = n.getProperties();
      while (i.hasNext()) {
         Property p = i.next();
         if (!p.getName().startsWith("M:")) {
            toRemove.add(p);
         }
      }
      for (Iterator ii = toRemove.iterator(); ii.hasNext();) {
         Property p = (Property) ii.next();
         p.remove();
      }

   }

   /**
    * A multi-valued property copies its value array with its type. A single value picks the getter
    * that matches its type code, and codes 7, 8 and 10 pass the string together with the code so
    * the type is kept. A single-valued type code outside the switch is not copied at all.
    */
   private void copyProperties(Node n, PropertyCursor i) throws StorageException, ValueFormatException {
      while (i.hasNext()) {
         Property p = i.next();
         String name = p.getName();
         // The record's "M:" properties are never copied, just as removeProperties leaves the
         // local ones in place.
         if (name.startsWith("M:")) {
            continue;
         }

         int type = p.getType();

         if (p.isMultiValued()) {
            n.setProperty(name, p.getValues(), type);
         }
         else {
            switch (type) {

            case 1:
               n.setProperty(name, p.getString());
               break;
            case 6:
               n.setProperty(name, p.getBoolean());
               break;
            case 3:
               n.setProperty(name, p.getLong());
               break;
            case 5:
               n.setProperty(name, p.getCalendar());
               break;
            case 2:
               n.setProperty(name, p.getBytes());
               break;
            case 4:
               n.setProperty(name, p.getDouble());
               break;
            case 7:
               n.setProperty(name, p.getString(), 7);
               break;
            case 9:
               n.setProperty(name, p.getUniqueId());
               break;
            case 8:
               n.setProperty(name, p.getString(), 8);
               break;
            case 10:
               n.setProperty(name, p.getString(), 10);
               break;
            }
         }
      }
   }

   /**
    * Moving the data root is refused outright. The record's object id names the new parent; if no
    * node has that id, the move is skipped without error and the node stays where it is.
    */
   private void applyMove(Node existing, ObjectRecord update) throws StorageException, SyncLogicException,
      UnsupportedOperationException {
      if (getRootNode() == existing) {
         throw new SyncLogicException("attempt to move sync root");
      }

      Node parent = findNode(update.getObjectId());
      if (parent != null) {
         parent.appendChild(existing);
      }

   }

   /**
    * Returns null for an unknown id, and findItems passes that null straight into its list.
    */
   private ItemUpdate findItem(UniqueID id, int mode) throws StorageException, UnsupportedOperationException,
      ItemNotFoundException {
      Node node = findNode(id);
      return node == null ? null : wrapItem(node, mode);
   }

   /**
    * The record class for each mode matches the cast that applyRecords uses for the same mode. Any
    * other mode raises an AssertionError.
    */
   private ItemUpdate wrapItem(Node node, int mode) throws UnsupportedOperationException, StorageException,
      ItemNotFoundException {

      ItemUpdate update;

      switch (mode) {

      case 0:
         update = new FolderRecord(node);
         break;
      case 1:
         update = new ObjectRecord(node);
         break;
      case 2:
         update = new ChildrenItem(node);
         break;
      default:
         throw new AssertionError();
      }

      return update;

   }

   /**
    * Wraps each requested node as a record and attaches the incoming batch to it, so the applying
    * side reads the vector and revision from that batch rather than from the node.
    */
   public List queryItems(List changes, byte mode, IProgressMonitor pm, String taskName) throws StorageException,
      UnsupportedOperationException, ItemNotFoundException {
      if (pm != null) {
         pm.beginTask(taskName, changes.size());
      }

      try {

         List ret = new ArrayList();

         for (Iterator i = changes.iterator(); i.hasNext();) {
            ChangeBatch change = (ChangeBatch) i.next();
            ItemUpdate update = findItem(change.getId(), mode);
            update.setChange(change);
            ret.add(update);

            if (pm != null) {
               pm.worked(1);
            }
         }
         return ret;
      }
      finally {
         if (pm != null) {
            pm.done();
         }
      }
   }

   /**
    * Works like queryItems but takes bare ids and attaches no batch; an id with no node yields a
    * null entry at the same index.
    */
   public List findItems(List ids, int mode, IProgressMonitor pm, String taskName) throws StorageException,
      UnsupportedOperationException, ItemNotFoundException {
      if (pm != null) {
         pm.beginTask(taskName, ids.size());
      }

      try {

         List ret = new ArrayList();

         for (Iterator i = ids.iterator(); i.hasNext();) {
            UniqueID id = (UniqueID) i.next();
            ret.add(findItem(id, mode));

            if (pm != null) {
               pm.worked(1);
            }
         }

         return ret;
      }
      finally {
         if (pm != null) {
            pm.done();
         }
      }

   }

   /**
    * Walks the record's child ids by position. Past the current child count, a found node is
    * appended. Within it, a mismatch at position i looks for the wanted node, first below this
    * node and then anywhere, and hands it with the node now at i to reorderChild. No child is
    * removed here, and getChildCount is read again at each step.
    */
   private void applyChildren(Node existing, ChildrenItem update) throws StorageException, SyncLogicException,
      ItemNotFoundException {
      List children = update.getChildIds();

      for (int i = 0; i < children.size(); i++) {

         UniqueID nextId = (UniqueID) children.get(i);

         try {
            if (i >= existing.getChildCount()) {
               // Previously unseen node
               Node child = findNode(nextId);
               // An id found nowhere is skipped, and later ids are still handled by their own
               // index.
               if (child != null)
                  existing.appendChild(child);
            }
            else {
               // Non-destrucive reordering

               Node child = existing.getChildAt(i);

               // Example: ids [a,b,c] against children [a,c,b] leave a alone, then at index 1 find
               // c where b is wanted and pass b and c to reorderChild.
               if (!child.getUuid().equals(nextId)) {

                  // first look if the child is here somewhere
                  Node newChild = findNodeIn(nextId, existing);
                  // Falls back to findNode, which searches the main tree and then the ghosts.
                  if (newChild == null) {
                     newChild = findNode(nextId);
                  }

                  if (newChild != null) {
                     existing.reorderChild(newChild, child, true);

                  }

               }

            }
         }
         catch (UnsupportedOperationException e) {
         }
      }

   }

   public void prepare(IProgressMonitor monitor, String taskName) throws StorageException {
      database.commit(monitor, taskName);
   }

   /**
    * Returns this store's batches whose vector compares as 1 or 2 against targetStatus. The
    * candidates are each live node, starting with the root itself, plus each direct ghost in mode
    * 0. A node without metadata yields no batch.
    */
   public List fetchChanges(VersionVector targetStatus, byte mode, IProgressMonitor pm, String taskName)
      throws DataException {

      if (pm != null) {
         // The total counts items minus ghosts. collectNodes works once per child visited, not
         // for the start node.
         pm.beginTask(taskName, database.getItemCount() - database.ghostsNode.getChildCount());
      }

      try {
         ArrayList changes = new ArrayList();

         collectNodes(getRootNode(), targetStatus, changes, mode, pm);

         // Process ghosts

         if (mode == 0) {
            // Ghosts are reported only in mode 0. Only direct children of the ghosts node are
            // read, and they advance no progress.
            NodeIterator ghostIter = database.ghostsNode.getChildren();
            while (ghostIter.hasNext()) {

               Node child = ghostIter.nextNode();
               ChangeBatch b = buildRecord(child, 0);
               if (isRelevant(b, targetStatus)) {
                  changes.add(b);
               }

            }
         }

         return changes;
      }
      finally {
         if (pm != null)
            pm.done();
      }
   }

   /**
    * Depth-first preorder, so a parent's batch comes before those of its descendants. Progress
    * ticks once per child just before recursing into it.
    */
   private void collectNodes(Node node, VersionVector targetStatus, List changes, int mode, IProgressMonitor pm)
      throws StorageException, UnsupportedOperationException, ValueFormatException {
      ChangeBatch b = buildRecord(node, mode);

      if (isRelevant(b, targetStatus)) {
         changes.add(b);
      }

      for (NodeIterator i = node.getChildren(); i.hasNext();) {
         Node child = i.nextNode();

         if (pm != null)
            pm.worked(1);

         collectNodes(child, targetStatus, changes, mode, pm);
      }
   }

   /**
    * A null batch is never relevant. Otherwise only compare results 1 and 2 count, and any other
    * result leaves the node out.
    */
   private boolean isRelevant(ChangeBatch b, VersionVector targetStatus) throws StorageException {
      if (b != null) {
         switch (b.getVector().compare(targetStatus)) {
         case 1:
         case 2:
            return true;
         }
      }
      return false;
   }

   /**
    * Bundles the node's stored vector and revision for the mode with its UUID and ghost state. A
    * PathNotFoundException while reading yields null, which callers treat as having no local
    * record.
    */
   private ChangeBatch buildRecord(Node node, int mode) throws StorageException, UnsupportedOperationException,
      ValueFormatException {
      try {
         VersionVector vv = SyncMetadata.loadEntries(node, mode);
         UniqueID id = node.getUuid();
         long revision = SyncMetadata.getCounter(node, mode);
         boolean deleted = isGhost(node);
         return new ChangeBatch(vv, id, revision, deleted);
      }
      catch (PathNotFoundException e) {
         return null;
      }
   }

   /**
    * Sorts incoming batches after a single up-front lookup of all their nodes. An unknown id or a
    * node without metadata is accepted. Otherwise the local vector is compared with the incoming
    * one: -1 accepts the batch, 2 records a conflict pairing incoming with local, and any other
    * result drops it.
    */
   public ChangeList submitChanges(List changes, byte mode, IProgressMonitor pm, String taskName)
      throws StorageException, UnsupportedOperationException, ValueFormatException {

      if (pm != null) {
         pm.beginTask(taskName, changes.size());
      }

      try {

         ChangeList ret = new ChangeList();

         List ids = new ArrayList(changes.size());
         for (Iterator i = changes.iterator(); i.hasNext();) {
            ids.add(((ChangeBatch) i.next()).getId());
         }

         Node[] existing = findNodes(ids);

         // ++index sits in the loop header, so the ghost continue still advances it and existing[]
         // stays aligned with changes.
         int index = 0;
         for (Iterator i = changes.iterator(); i.hasNext(); ++index) {

            ChangeBatch b = (ChangeBatch) i.next();

            Node bNode = existing[index];

            if (bNode == null) {
               ret.changes.add(b);
            }
            else {
               // In mode 0 ghosts are compared like live nodes, so a deletion can be accepted or
               // can conflict.
               if (isGhost(bNode) && mode != 0) {
                  // Do not make opinions about ghosts for non-exchange
                  if (pm != null) {
                     pm.worked(1);
                  }
                  continue;
               }

               ChangeBatch local = buildRecord(bNode, mode);
               if (local == null) {
                  ret.changes.add(b);
               }
               else {

                  switch (local.getVector().compare(b.getVector())) {

                  case -1:
                     ret.changes.add(b);
                     break;
                  case 2:
                     ret.conflicts.add(new ChangePair(b, local));
                     break;
                  }
               }
            }

            if (pm != null) {
               pm.worked(1);
            }
         }

         return ret;
      }
      finally {
         if (pm != null) {
            pm.done();
         }
      }

   }

   public UniqueID getId() throws BaseException {
      return database.getReplicaId();
   }

   public long getVersion() throws BaseException {
      return database.nextRevision();
   }

   /**
    * Checks that two trees match below their roots. For each child pair, taken in order, it
    * compares the name, the property count and each property by name, then recurses. The roots'
    * own names and properties are not compared, and the first difference throws
    * IllegalStateException.
    */
   public static void compareTrees(Node local, Node remote) throws StorageException,
      PathNotFoundException {
      NodeIterator localIt = local.getChildren();
      NodeIterator remoteIt = remote.getChildren();

      if (localIt.getSize() != remoteIt.getSize()) {
         throw new IllegalStateException("Children count differs:" + localIt.getSize() + " and " + remoteIt.getSize());
      }

      // Both iterators are walked in step; the equal sizes checked above keep remoteIt from
      // running out.
      while (localIt.hasNext()) {
         compareNodes(localIt.nextNode(), remoteIt.nextNode());
      }

   }

   private static void compareNodes(Node local, Node remote) throws StorageException, PathNotFoundException {
      compareNodeProperties(local, remote);

      NodeIterator localIt = local.getChildren();
      NodeIterator remoteIt = remote.getChildren();

      if (localIt.getSize() != remoteIt.getSize()) {
         throw new IllegalStateException("Children count differs:" + localIt.getSize() + " and " + remoteIt.getSize());
      }

      while (localIt.hasNext()) {
         compareNodes(localIt.nextNode(), remoteIt.nextNode());
      }

   }

   /**
    * Properties are matched by name, so their order on each side doesn't matter. Any mismatch is
    * rethrown with both nodes' text prepended, which shows which pair differed.
    */
   private static void compareNodeProperties(Node local, Node remote) throws StorageException, PathNotFoundException {
      try {
         if (!local.getName().equals(remote.getName())) {
            throw new IllegalStateException("Node name differ:" + local.getName() + " and " + remote.getName());
         }

         PropertyCursor pit = local.getProperties();
         PropertyCursor remoteProps = remote.getProperties();

         if (pit.size() != remoteProps.size()) {
            throw new IllegalStateException("Property count differ:" + pit.size() + " and " + remoteProps.size());
         }

         while (pit.hasNext()) {
            Property p = pit.next();
            Property remoteP = remote.getProperty(p.getName());

            if (!p.equals(remoteP)) {
               throw new IllegalStateException("Properties differ:" + p + " and " + remoteP);
            }

         }
      }
      catch (IllegalStateException e) {
         String err = "Nodes differ:\r\n" + local + "\r\n" + remote + "\r\nBecause:\r\n" + e.getMessage();
         throw new IllegalStateException(err);
      }

   }

   public void login(int clientVersion, byte[] credentials) throws IOException, BaseException {
      // nothing to do
   }

   /**
    * This is the vector that applyRecords and replaceItems advance; the engine passes it to the
    * peer as the target for fetchChanges.
    */
   public VersionVector getObjectIds() throws StorageException {
      return this.database.readVersionVector();
   }

   public void finishSync() throws IOException, BaseException {
      // nothing to do
   }

   public void discard() {
      // nothing to do
   }

}
