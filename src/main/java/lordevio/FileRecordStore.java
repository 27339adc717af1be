/*
 * Stores variable-length byte records in one file under integer ids that stay fixed while their
 * data moves. Each id is a descriptor slot in BlockTable pointing at a data region in RecordFile.
 * A write takes the first free region larger than the data and splits it; failing that, it extends
 * a free last block or appends after the last block. A delete frees the region and merges it with
 * free neighbours. Before changes, the descriptor table grows when fewer than ten slots remain,
 * moving any data that sits where the new slots go. create or open must come first, and id 0 holds
 * a one-byte service record.
 */
package lordevio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * FileRecordStore fixed size record table store implementation
 */
public class FileRecordStore implements RecordStore {

    /**
     * Lower limit on unused descriptor slots, checked by ensureFreeSlots before each change.
     */
    private static final int MIN_FREE_SLOTS = 10;

    /**
     * Descriptor slots added per grow. Each slot takes 13 bytes, so one step claims 130000 bytes
     * of file space.
     */
    private static final int GROW_BY = 10000;

    private BlockTable blockTable = new BlockTable();

    private RecordFile storageFile = new RecordFile();

    private File file;

    /**
     * Snapshots the highest used id when opened and walks ids upward, skipping empty, reserved and
     * free slots. Records added later above that snapshot are not visited.
     */
    class RecordCursor implements RecordIterator {

        private int lastId;

        private int currentId = 0;

        private boolean valid; 

        /**
         * currentId starts at 0 and advance begins one above it, so the service record 0 is never
         * returned.
         */
        private RecordCursor() throws IOException, RecordStoreException {
            lastId = storageFile.getLastRecordId();
            advance();
        }

        void advance() throws IOException, RecordStoreException {
            for (int i = currentId + 1; i <= lastId; i++) {
                try {
                    Block d = blockTable.getBlock(i);
                    if (d != null && !d.isReserved() && d.isOccupied()) {
                        currentId = i;
                        valid = true;
                        return;
                    }
                } catch (RecordNotFoundException e) {
                    throw new RecordStoreException(e);
                }
            }
            valid = false;
        }

        public synchronized boolean hasNext() {
            return valid;
        }

        /**
         * Moves to the next match before reading, so hasNext already describes the following
         * record. If the read fails, the cursor has still advanced.
         */
        public synchronized byte[] readNext() throws  IOException, RecordStoreException {
            if (valid) {
                int id = currentId;
                advance();
                try {
                    return read(id);
                } catch (RecordNotFoundException e) {
                    throw new RecordStoreException(e);
                }
            } else 
                throw new IllegalStateException();
        }

        public synchronized int nextId() throws IOException, RecordStoreException {
            if (valid) {
                int id = currentId;
                advance();
                return id;
            } else 
                throw new IllegalStateException();
        }
    }

    /**
     * Closes the file, which releases its lock, and empties the descriptor cache, so the store can
     * be created or opened again.
     */
    public synchronized void close() throws IOException {
        storageFile.close();
        blockTable.detach();
        file = null;
    }

    /**
     * Fails if the store is already open or the file already exists. Otherwise it makes the parent
     * directories and the file, writes a table of recordCount slots, and stores the one-byte
     * service record so that it gets id 0. Any failure closes the store again.
     */
    public synchronized void create(File _file, int recordCount, byte[] userHeader) throws IOException {
        if (file != null)
            throw new IllegalStateException();

        boolean ok = false;
        try {
            file = _file;

            if (file.exists())
                throw new IllegalArgumentException("File already exists");

            file.getAbsoluteFile().getParentFile().mkdirs();                        
            file.createNewFile();

            storageFile.create(_file, recordCount);

            try {
                blockTable.attach(storageFile);
            } catch (RecordStoreException ex) {
                throw new IOException("Storage media corrupted");
            }

            allocateFirstRecord();

            if (userHeader != null)
                storageFile.writeUserHeader(userHeader);

            ok = true;
        } finally {
            if (!ok)
                close();
        }
    }

    void writeUserHeader(byte[] data) throws IOException  {
        storageFile.writeUserHeader(data);
    }

    /**
     * The file's version and last-block id are checked by RecordFile.open and attach, and any
     * failure closes the store again.
     */
    public synchronized void open(File _file) throws IOException, RecordStoreException {
        if (file != null)
            throw new IllegalStateException();

        boolean ok = false;
        try {
            file = _file;

            if (!file.exists() || file.isDirectory())
                throw new IOException("file not found");
            storageFile.open(_file);
            blockTable.attach(storageFile);
            ok = true;
        } finally {
            if (!ok)
                close();
        }
    }

    byte[] readUserHeader() throws IOException  {
        return storageFile.readUserHeader();
    }

    /**
     * Hands out an id with no data. read rejects that id until update gives it data.
     */
    public synchronized int addRecord() throws RecordStoreException, IOException {
        ensureFreeSlots();
        return blockTable.reserve();
    }

    public synchronized void update(int id, byte[] data, int offset, int length)
            throws RecordNotFoundException, RecordStoreException, IOException  {
        ensureFreeSlots();
        
        Block block = blockTable.getBlock(id);

        if (block == null)
            throw new RecordNotFoundException();

        // A reserved id gets the newly written block swapped into its slot. The placeholder, now
        // carrying newId, is cleared, so id keeps the new data.
        if (block.isReserved()) {
            int newId = writeRecord(data, offset, length);
            Block newBlock = blockTable.getBlock(newId);
            blockTable.swapBlocks(newBlock, block);
            blockTable.unreserve(block);
        } else if (block.getSize() == length) {
            storageFile.writeData(block, data, offset , length);
        } else {
            int newId = writeRecord(data, offset, length);
            Block newBlock = blockTable.getBlock(newId);
            blockTable.swapBlocks(newBlock, block);
            blockTable.markFree(block);
            mergeWithNeighbours(block);
        }
    }

    public synchronized int add(byte[] data, int offset, int length) throws RecordStoreException, IOException {   
        return writeRecord(data, offset, length);
    }

    /**
     * Free slots are those above lastRecordId. For example, 100 slots with highest id 92 give
     * 100-92-1 = 7, which is below 10, so grow runs.
     */
    private void ensureFreeSlots() throws IOException, RecordStoreException {
        int freeRecords = storageFile.getRecordCount() - this.storageFile.getLastRecordId() - 1;

        if (freeRecords < MIN_FREE_SLOTS) {
            grow();
        }
    }

    /**
     * growFrom is where slot newCount would begin, that is, the end of the enlarged table. Each
     * non-reserved block starting before it is moved past the end of data, and end records the
     * furthest end of any moved block. The span from growFrom to that end is then recorded as a
     * free block. The count is raised after the moves and before createBlock, whose new id is
     * checked against it.
     */
    private void grow() throws RecordStoreException, IOException {
        int oldCount = storageFile.getRecordCount();
        int newCount = oldCount + GROW_BY;

        // data blocks lying inside the enlarged record table are moved past the end of data
        long growFrom = this.storageFile.getRecordOffset(newCount);

        // Stays -1 when no block was moved.
        long end = -1;

        while (true) {
            Block toMove = blockTable.findBeforeOffset(growFrom);
            if (toMove == null)
                break;
            long current = toMove.getOffset() + toMove.getSize();

            if (current > end)
                end = current;
            blockTable.relocate(toMove, growFrom);
        }

        storageFile.setRecordCount(newCount);

        if (end != -1) {
            long free = end - growFrom;
            if (free > 0) {
                assert(free <= Integer.MAX_VALUE);
                blockTable.createBlock(growFrom, (int) free);
            }
        }

    }

    public synchronized byte[] read(int recordId) throws RecordNotFoundException, IOException
    {        
        Block d = blockTable.getBlock(recordId);
        // Reserved and freed ids read as missing.
        if (d == null || d.isReserved() || !d.isOccupied()) {
            throw new RecordNotFoundException();
        } else {
            return storageFile.readData(d);
        }
    }

    /**
     * First fit by id: returns the first free, non-reserved block strictly larger than length, or
     * null.
     */
    private Block findReusableBlock(int length) throws IOException, RecordStoreException {
        Block block = null; 

        int lastId = storageFile.getLastRecordId();
        for (int i = 0; i <= lastId; i++) {
            try {
                Block d = blockTable.getBlock(i);
                if (d != null && !d.isReserved() && !d.isOccupied() && d.getSize() > length) {
                    block = d;
                    break;
                }
            } catch (RecordNotFoundException e) {
                throw new RecordStoreException(e);
            }
        }
        return block;
    }

    /**
     * Both occupied and free non-reserved ids pass this check, while empty and reserved ids throw.
     */
    public synchronized void delete(int id) throws RecordNotFoundException, RecordStoreException, IOException {        

        Block d = blockTable.getBlock(id);
        if (d != null && !d.isReserved()) {
            freeBlock(d);
        }  else 
            throw new RecordNotFoundException("ID=" + id);
    }

    private void freeBlock(Block d) throws RecordStoreException, IOException {
        ensureFreeSlots();

        blockTable.markFree(d);
        mergeWithNeighbours(d);
    }

    /**
     * Merges with the following free block first, so the grown size of d is used when a free block
     * before it then absorbs d. For example, free 0..9, d at 10..19 and free 20..29 first give d
     * 10..29, then one free block 0..29.
     */
    private void mergeWithNeighbours(Block d) throws IOException, RecordStoreException {
        Block next = blockTable.findNextAdjacent(d);
        if (next != null && !next.isOccupied()) {
            blockTable.merge(d, next);
        }
        Block prev = blockTable.findPrevAdjacent(d);
        if (prev != null && !prev.isOccupied()) {
            blockTable.merge(prev, d);
        }
    }

    /**
     * Counts every non-reserved descriptor, free or occupied, including the service record 0.
     */
    public synchronized int countUsed() throws RecordStoreException, IOException {
        int usedBlocks = 0;
        int lastId = storageFile.getLastRecordId();
        for (int i = 0; i <= lastId; i++) {
            try {
                Block d = blockTable.getBlock(i);
                if (d != null && !d.isReserved())
                    usedBlocks++;
            } catch (RecordNotFoundException e) {
                throw new RecordStoreException(e);
            }
        }
        return usedBlocks;
    }

    public synchronized int capacity()  {
        return storageFile.getRecordCount();
    }


    public synchronized String dumpByOffset() throws RecordStoreException, IOException {
        ArrayList blockList = new ArrayList();
        int lastId = storageFile.getLastRecordId();
        for (int i = 0; i <= lastId; i++) {
            Block d = null;
            try {
                d = blockTable.getBlock(i);
            } catch (RecordNotFoundException e) {
                throw new RecordStoreException(e);
            }
            if (d != null && !d.isReserved())
                blockList.add(d);
        }

        // Explicit comparison gives the right sign for any two long offsets, which a difference
        // cast to int would not.
        Collections.sort(blockList, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                Block d1 = (Block) o1;
                Block d2 = (Block) o2;
                if (d1.getOffset() == d2.getOffset()) {
                    return 0;
                } else if (d1.getOffset() > d2.getOffset()) {
                    return 1;
                } else
                    return -1;                    
            }
        });

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < blockList.size(); i++) {
            Block d = (Block) blockList.get(i);
            buffer.append("ID: " + d.getId()  + " Offset: "+ d.getOffset() + " Size: " + d.getSize() + " Occupied: " + (d.isOccupied() ? "yes" : "no") + "\r\n");
        }
        return buffer.toString();
    }

    public synchronized String dumpById() throws RecordStoreException, IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\r\n");
        int lastId = storageFile.getLastRecordId();
        for (int i = 0; i <= lastId; i++) {
            try {
                Block d = blockTable.getBlock(i);
                if (d != null) {

                    String s = "ID: " + i;
                    // Reserved descriptors print no offset, since getOffset asserts the block is
                    // not reserved.
                    if (d.isReserved()) {
                        s += " RESERVED\r\n";
                    } else {
                        s += " Offset: "+ d.getOffset() + " Size: " + d.getSize() + " Occupied: " + (d.isOccupied() ? "yes" : "no") + "\r\n";
                    }
                    buffer.append(s);
                }
            } catch (RecordNotFoundException e) {
                throw new RecordStoreException(e);
            }
        }
        return buffer.toString();
    }

    public synchronized int countOccupied() throws IOException, RecordStoreException {
        int recordCount = 0;
        int lastId = storageFile.getLastRecordId();
        // record 0 is the service record
        for (int i = 1; i <= lastId; i++) {
            try {
                Block d = blockTable.getBlock(i);
                if (d != null && !d.isReserved() && d.isOccupied())
                    recordCount++;
            } catch (RecordNotFoundException e) {
                throw new RecordStoreException(e);
            }
        }
        return recordCount;
    }

    public RecordIterator openCursor() throws IOException, RecordStoreException {
        return new RecordCursor();
    }

    public synchronized void flush() throws IOException  {
        this.storageFile.sync();
    }

    /**
     * Copies the whole file to os, header and descriptors included.
     */
    public synchronized void export(OutputStream os) throws IOException {
        this.storageFile.writeTo(os);
    }

    /**
     * In a fresh file, block 0 is the only block, free and 1024 bytes long. This one-byte write
     * reuses and splits it, leaving a free 1023-byte block at id 1, so any id other than 0 means
     * the layout differs.
     */
    private void allocateFirstRecord() throws IOException {
        byte[] buff = new byte[1];
        int id;
        try {
            id = writeRecord(buff, 0, buff.length);
        } catch (RecordStoreException ex) {
            throw new AssertionError(ex);
        }
        if (id != 0)
            throw new AssertionError("Incorrect service record id");
    }

    /**
     * Data goes to a reused free block cut to length, or else to the last block resized to length
     * if that block is free, or else to a new block after it. The data is written before the block
     * is marked occupied.
     */
    private int writeRecord(byte[] data, int offset, int length) throws IOException, RecordStoreException, SyncFailedException {
        ensureFreeSlots();

        Block reuse = findReusableBlock(length);

        Block block; 
        if (reuse == null) {
            Block last = blockTable.lastBlock();

            if (!last.isOccupied()) {
                blockTable.extendLast(last, length);
                block = last;
            } else
                block = blockTable.allocateAfterLast(length);
        } else {
            block = reuse;

            if (block.getSize() > length) {
                blockTable.split(block, length);
            }
        }

        storageFile.writeData(block, data, offset, length);
        blockTable.markOccupied(block);            

        return block.getId();
    }

}
