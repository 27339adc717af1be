/*
 * Manages block descriptors, one fixed-size slot per id in the RecordFile. An in-memory list of
 * loaded Block objects, indexed by id, keeps one shared object per id that callers edit and then
 * save. The table hands out ids (the first empty slot, else one past the highest used id), and it
 * creates, splits, merges, moves and frees data regions. It keeps the file's last-block id
 * pointing at the block that ends the data area, and allocateAfterLast and relocate append after
 * that block. attach must come before any other call, and detach drops both the file and the
 * cache.
 */
package lordevio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlockTable  {

       RecordFile file;

      
        /**
         * Cache indexed by id. A null entry has not been loaded yet, while a loaded empty slot is
         * kept as a zero Block that getBlock reports as null.
         */
        List blocks = new ArrayList(100);

       
        /**
         * Refuses a second attach and rejects a file whose stored last-block id lies outside
         * 0..recordCount-1. On that failure the finally block detaches, so the table is left
         * unattached.
         */
        public void attach(RecordFile _file) throws IOException, RecordStoreException {
            if (file != null)
                throw new IllegalStateException();
            boolean ok = false;
            try { 
                file = _file;                    
                if (!(file.getLastBlockId() >= 0 && file.getLastBlockId() < _file.getRecordCount()))
                    throw new RecordStoreException();                        
                ok = true;                    
            } finally {
                if (!ok)
                    detach();
            }
        }

      
        /**
         * Scans every id up to the last record id for the non-reserved block with the greatest
         * offset above zero. If no such block exists, it throws RecordStoreException.
         */
        private int findLastBlockId() throws IOException, RecordStoreException {
            long maxOffset = 0;
            int lastBlockId = -1;
            int lastId = file.getLastRecordId();
            for (int i = 0; i <= lastId; i++) {
                try {
                    Block d = getBlock(i);
                    if (d != null && !d.isReserved()) {
                        if (d.getOffset() > maxOffset) { 
                            maxOffset = d.getOffset();
                            lastBlockId = d.getId();
                        }
                    }
                } catch (RecordNotFoundException e) {
                    throw new AssertionError();
                }
            }
            if (lastBlockId == -1)
                throw new RecordStoreException();
            return lastBlockId;
        }

        
        /**
         * Exchanges the ids of two descriptors and writes each into the other's slot, and the
         * last-block marker moves with its block. For example, with b1 at id 40 and b2 at id 7, b1
         * is saved in slot 7 and b2 in slot 40, so id 7 now describes b1's data. update relies on
         * this to keep a record's id while its bytes move.
         */
        public void swapBlocks(Block b1, Block b2) throws IOException, RecordStoreException, RecordNotFoundException
        {    
            int id1 = b1.getId();
            int id2 = b2.getId();
        
            int last = file.getLastBlockId();
            if (id1 == last) {
                file.setLastBlockId(id2);
            } else if (id2 == last) {
                file.setLastBlockId(id1);
            }
        
            b1.setId(id2);
            saveBlock(b1);
            
            b2.setId(id1);
            saveBlock(b2);
        }

       
        /**
         * A descriptor that cannot be loaded at the stored last-block id becomes
         * RecordStoreException, while an empty slot returns null.
         */
        public Block lastBlock() throws IOException, RecordStoreException {
            try {
                return getBlock(file.getLastBlockId());
            } catch (RecordNotFoundException e) {
                throw new RecordStoreException();
            }
        }

      
        public void markFree(Block block) throws IOException{
            block.setOccupied(false);
            saveBlock(block);
        }


        /**
         * Picks the lowest empty id up to lastRecordId, else lastId+1, which also raises
         * lastRecordId. For example, with ids 0..5 and 3 cleared it picks 3, and with none cleared
         * it picks 6. The new descriptor is written all zero, so it reads as empty until the
         * caller sets an offset or flag and saves it.
         */
        private Block newBlock() throws IOException, RecordStoreException {
            Block block;
        
            int lastId = file.getLastRecordId();
        
            for (int i = 0; i <= lastId; i++) {
                try {
                    if (getBlock(i) == null) {
                        block = new Block();
                        block.setId(i);
                        saveBlock(block);
                        return block;
                    }
                } catch (RecordNotFoundException e) {
                    throw new RecordStoreException(e);
                }
            } 
        
            block = new Block();
            block.setId(lastId + 1);
        
            // Ids must stay below the record count. ensureFreeSlots in FileRecordStore grows the
            // table ahead of this point.
            if (block.getId() >= file.getRecordCount())
                throw new AssertionError("Maximum record number exceeded.");
        
            saveBlock(block);
        
            file.setLastRecordId(block.getId());
                    
            return block;
        }
                                                                        
        /**
         * Loads a descriptor on first request and caches it even when it is empty, so later calls
         * skip the disk. Ids at or past the record count throw RecordNotFoundException from
         * loadBlock, and an empty slot returns null.
         */
        public Block getBlock(int id) throws IOException, RecordNotFoundException {
            Block d = blocks.size() <= id ? null : (Block) blocks.get(id);
            if (d == null) {
                d  = new Block();    
                file.loadBlock(id, d);
                ensureCapacity(id);
                blocks.set(id, d);
            }
            return d.isInitialized() ? d : null;
        }


       
        /**
         * Writes to disk, then caches the object under its current id, replacing any object cached
         * there. This is what lets swapBlocks leave each slot holding the object that now carries
         * its id.
         */
        private void saveBlock(Block d) throws IOException {
            file.writeBlock(d);
        
            ensureCapacity(d.getId());
            blocks.set(d.getId(), d);
        }

        /**
         * Pads the list with nulls so that index id exists. For example, size 3 and id 5 adds
         * three nulls, giving size 6.
         */
        private void ensureCapacity(int id) {
            int size = blocks.size();
            if (size <= id) {
                int n = (1 + id - size);
                for (int i = 0; i < n; i++) {
                    blocks.add(null);
                }
            }
        }

        /**
         * Takes an id with no data region. Only the reserved flag is set and the offset stays
         * zero, which getOffset refuses to read.
         */
        public int reserve() throws IOException, RecordStoreException {                
        
            Block block = newBlock();
        
            block.setReserved(true);
            saveBlock(block);
        
            return block.getId();
        }

       
        /**
         * Expects a reserved block. The slot is cleared and no data region is touched.
         */
        public void unreserve(Block block) throws IOException {
            assert block.isReserved();            
        
            removeBlock(block);            
        }
        
        /**
         * Places a new block where the last block ends and makes it the new last block. For
         * example, a last block at offset 2000 with size 500 gives a new block at 2500.
         */
        public Block allocateAfterLast(int length) throws IOException, RecordStoreException {        
            Block block;
        
            Block last = lastBlock();
            if (last == null) 
                throw new RecordStoreException("Last block descriptor not found");
        
            block = createBlock(last.getOffset() + last.getSize(), length);
            file.setLastBlockId(block.getId());

            return block;
        }

        
        /**
         * Records a region without marking it occupied and without changing the last-block id.
         */
        public Block createBlock(long offset, int size) throws IOException, RecordStoreException {        
            Block block = newBlock();
            block.setOffset(offset);
            block.setSize(size);
        
            saveBlock(block);
        
            return block;
        }

        /**
         * Moves a block's region past the end of data. If the block is occupied, its bytes are
         * read first and then rewritten at the last block's end or at minOffset, whichever is
         * larger. The moved block then becomes the last block.
         */
        public void relocate(Block block, long minOffset) 
            throws IOException, RecordStoreException
        {            
            byte[] data = null;
            if (block.isOccupied()) {
                data = file.readData(block);
            }
        
            Block last = lastBlock();
            long lastEnd = last.getOffset() + last.getSize();
            
            long newOffset = lastEnd;
            if (newOffset < minOffset)                
                newOffset = minOffset;
                                                                
            block.setOffset(newOffset);
 
            if (data != null) {
                file.writeData(block, data, 0, data.length);
            }
                                        
            file.setLastBlockId(block.getId());
            file.writeBlock(block);
        }        

        /**
         * Cuts block to length and describes the rest as a new free block right after it. For
         * example, offset 1000, size 100 and length 30 leave 1000..1029 in block and a free block
         * at 1030 with size 70. If block ended the data area, the new piece now does.
         */
        public void split(Block block, int length) throws IOException, RecordStoreException 
        {
            long offset = block.getOffset() + length;
            int size = block.getSize() - length;
            
            block.setSize(length);
            saveBlock(block);

            Block split = newBlock();
            split.setOffset(offset);
            split.setSize(size);
            split.setOccupied(false);
        
            if (block.getId() == file.getLastBlockId()) {
                file.setLastBlockId(split.getId());
            }
        
            saveBlock(split);
        }

        /**
         * Nothing lies after the last block, so its size can simply be set to length, whether
         * smaller or larger.
         */
        public void extendLast(Block last, int length) throws IOException, RecordStoreException {
            assert last.getId() == file.getLastBlockId();
            
            last.setSize(length);
            saveBlock(last);
        }

        /**
         * Returns the first non-reserved block, in id order, that starts before offset, or null.
         * grow calls this repeatedly, and each block it moves then starts at or beyond that
         * offset.
         */
        public Block findBeforeOffset(long offset) throws IOException, RecordStoreException {
            int lastId = file.getLastRecordId();
            for (int i = 0; i <= lastId; i++) {
                try {
                    Block d = getBlock(i);
                    if (d != null && !d.isReserved() && d.getOffset() < offset) {
                        return d;
                    }
                } catch (RecordNotFoundException e) {
                    throw new RecordStoreException(e);
                }
            }
            return null;
        }

        /**
         * Linear scan for a non-reserved block that starts exactly where block ends.
         */
        public Block findNextAdjacent(Block block) throws IOException, RecordStoreException {
            long nextOffset = block.getOffset() + block.getSize();
            int lastId = file.getLastRecordId();
            for (int i = 0; i <= lastId; i++) {
                try {
                    Block d = getBlock(i);
                    if (d != null && !d.isReserved() && d.getOffset() == nextOffset) {
                        return d;
                    }
                } catch (RecordNotFoundException e) {
                    throw new RecordStoreException(e);
                }
            }
            return null;
        }

        /**
         * Linear scan for a non-reserved block that ends exactly where block starts.
         */
        public Block findPrevAdjacent(Block block) throws IOException, RecordStoreException  {
            int lastId = file.getLastRecordId();
            for (int i = 0; i <= lastId; i++) {
                try {
                    Block d = getBlock(i);
                    if (d != null && !d.isReserved() && d.getOffset() + d.getSize() == block.getOffset()) {
                        return d;
                    }
                } catch (RecordNotFoundException e) {
                    throw new RecordStoreException(e);
                }
            }
            return null;
        }
      
        public void markOccupied(Block block) throws IOException {
            block.setOccupied(true);
            saveBlock(block);
        }
      

        /**
         * Grows block by the size of with, so with must directly follow block. The slot of with is
         * then cleared, and if with ended the data area, block takes over that role.
         */
        public void merge(Block block, Block with) throws IOException, RecordStoreException 
        {
            block.setSize(block.getSize() + with.getSize());
            saveBlock(block);
            if (with.getId() == file.getLastBlockId()) {
                file.setLastBlockId(block.getId());
            }
            removeBlock(with);            
        }

      
        /**
         * Empties the descriptor slot. If it was the highest used id, lastRecordId drops to the
         * next lower non-empty slot; for example, removing 9 when 8 is empty and 7 is used sets it
         * to 7. If no lower slot is used, lastRecordId is unchanged. The cleared object stays
         * cached, so getBlock then reports the slot as empty.
         */
        private void removeBlock(Block block) throws IOException 
        {
            try {
                if (file.getLastRecordId() == block.getId()) {

                    Block last = null; 

                    for (int i = block.getId() - 1; i >= 0; i--) {
                        Block d = getBlock(i);
                        if (d != null) {
                            last = d;
                            break;
                        }
                    }
                    if (last != null)
                        file.setLastRecordId(last.getId());
                }
            } catch (RecordNotFoundException e) {
                throw new Error();
            }
            block.clear();
            file.writeBlock(block);
        }

        /**
         * Drops the file and every cached descriptor, so a later attach reloads from disk.
         */
        public void detach() {
            file = null;
            blocks.clear();
        }

}
