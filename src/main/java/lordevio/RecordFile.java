/*
 * Owns the random-access file and its layout. A header holds the format version, the descriptor
 * count, a 128-byte user header and the last record and last block ids; a table of 13-byte
 * descriptors indexed by id follows, then the data regions. open and create lock the file against
 * other opens, in this process and in others, before reading or writing, and close undoes that.
 * The last record and last block ids are cached after their first read and written through on
 * every set. Each access seeks first, so no method depends on where the file pointer was left.
 */
package lordevio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

public class RecordFile   {
    
    private static final int USER_HEADER_SIZE = 128;
    
    private static final byte VERSION = 1;
    
    /**
     * Descriptor layout: 8-byte offset, 1-byte flags, 4-byte size.
     */
    private static final int RECORD_SIZE = 8 + 1 + 4; 

    
    /**
     * Header positions: version at 16, record count at 17, user header at 21..148, last record id
     * at 149, last block id at 153, one spare byte at 157, descriptors from 158.
     */
    private static final long VERSION_OFFSET = 16;
    private static final long FORMAT_OFFSET = VERSION_OFFSET;
    private static final long RECORD_COUNT_OFFSET = VERSION_OFFSET + 1;
    private static final long USER_HEADER_OFFSET = RECORD_COUNT_OFFSET + 4;
    private static final long LAST_RECORD_OFFSET = USER_HEADER_OFFSET + USER_HEADER_SIZE;
    private static final long LAST_BLOCK_OFFSET = LAST_RECORD_OFFSET + 4;
    private static final long SPARE_OFFSET = LAST_BLOCK_OFFSET + 4;
    
    private static final long RECORDS_START = SPARE_OFFSET + 1;
    
    private File file;
    private RandomAccessFile raf;
    private FileChannel channel; 
    private FileLock lock;
    private int recordCount;
    /**
     * -1 means the value has not been read from the file yet; the getters then load it, and close
     * resets both.
     */
    private int lastRecordId = -1;
    private int lastBlockId = -1;
    
    static ArrayList openFiles = new ArrayList(1);
  
    public void open(File _file) throws IOException, RecordStoreException {
        if (raf != null) {
            throw new IllegalStateException();
        }
        
        boolean ok = false;
        try {
            lockFile(_file); 
            
            raf.seek(RECORD_COUNT_OFFSET);
            recordCount = raf.readInt();

            raf.seek(FORMAT_OFFSET);
            // An unknown version throws, and the finally block closes the file again.
            if  (raf.readByte() != VERSION) {
                throw new RecordStoreException("unknown version");
            }
            ok = true;
        } finally {
            if (!ok) {
                close();
            }
        }
    }

    private static final int BUFFER_SIZE = 2048;
    /**
     * Copies the file from its start in 2048-byte chunks and restores the file pointer afterwards;
     * os is left open.
     */
    public void writeTo(OutputStream os) throws IOException {       
      
        byte[] buff = new byte[BUFFER_SIZE];
        
        long pos = raf.getFilePointer();
        int count;
        raf.seek(0);
        
        while ((count = raf.read(buff, 0, BUFFER_SIZE)) != -1) {
            os.write(buff, 0, count);
        }        
        raf.seek(pos);
    }
    
    public void setRecordCount(int count) throws IOException {
        raf.seek(RECORD_COUNT_OFFSET);
        raf.writeInt(count);
        recordCount = count;
    } 
    
    /**
     * For example, id 2 starts at 158 + 13*2 = 184, and an id equal to recordCount gives the first
     * byte past the table.
     */
    public long getRecordOffset(int id){
        return RECORDS_START + RECORD_SIZE * id;
    }
   
    /**
     * FileLocks are held for the whole JVM, so the static list catches a second open from this
     * process. tryLock returning null means another process holds the lock, and the file is closed
     * before throwing.
     */
    private void lockFile(File _file) throws IOException {
        synchronized (openFiles) {
            if (openFiles.contains(_file))
                throw new IllegalArgumentException("file already opened in the same process");
            this.file = _file;
            raf = new RandomAccessFile(_file, "rw");
            channel = raf.getChannel();
            lock = channel.tryLock(); 

            if (lock == null) {
                channel.close();
                channel = null;
                raf.close();
                raf = null;
                throw new IllegalArgumentException("file already opened in another process");
            }
            openFiles.add(_file);
        }
    }

    public void create(File _file, int records) throws IOException 
    {
        if (raf != null)
            throw new IllegalStateException();
        boolean ok = false;
        try {
            lockFile(_file);
            raf.seek(FORMAT_OFFSET);
            raf.writeByte(VERSION);
              
            setRecordCount(records);
            initialize();
            
            ok = true;
        } finally {
            if (!ok)
                close();
        }
    }

    public int getRecordCount()  {
        return recordCount;
    }
    
    public byte[] readUserHeader() throws IOException
    {
        byte[] data = new byte[USER_HEADER_SIZE];
        raf.seek(USER_HEADER_OFFSET);
        raf.readFully(data);
        return data;
    }
    
    public void writeUserHeader(byte[] data) throws IOException 
    {
        // Data shorter than 128 bytes leaves the rest of the user header unchanged.
        assert data.length <= USER_HEADER_SIZE;
        raf.seek(USER_HEADER_OFFSET);
        raf.write(data);
    }
    
    
    /**
     * Releases the lock, then the channel, then the file, printing close errors instead of
     * throwing them. It then frees the path for another open in this process.
     */
    public void close() {
        
        lastRecordId  = -1;
        lastBlockId  = -1;
        
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            lock = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            channel = null;
        }
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            raf = null;
        }
        
        if (this.file != null) {
            synchronized (openFiles) {
                openFiles.remove(this.file);
                this.file = null;
            }
        }
    }

   
    public void sync()  throws IOException {
        raf.getFD().sync();
    }

   
    public byte[] readData(Block block) throws IOException  {
       
        byte[] data = new byte[block.getSize()];
        raf.seek(block.getOffset());
        raf.readFully(data);

        return data;
    }

   
    public void writeData(Block block, byte[] data, int offset, int length) 
            throws IOException 
    {
        raf.seek(block.getOffset());
        raf.write(data, offset, length);
    }

    private int readLastBlockId() throws IOException {
        raf.seek(LAST_BLOCK_OFFSET);
        return raf.readInt();
    }
    
    private void writeLastBlockId(int value) throws IOException {
        raf.seek(LAST_BLOCK_OFFSET);
        raf.writeInt(value);
    }
    
    public int getLastBlockId() throws IOException, RecordStoreException {
        if (lastBlockId == -1) {
            lastBlockId = readLastBlockId();
        }
        return lastBlockId;
    }
    
    public void setLastBlockId(int id) throws IOException {
        this.lastBlockId = id;
        writeLastBlockId(lastBlockId);
    }
    
    void setLastRecordId(int id) throws IOException  {
        raf.seek(LAST_RECORD_OFFSET);
        raf.writeInt(id);
        this.lastRecordId = id;
    }
    
    private int readLastRecordId() throws IOException {
        raf.seek(LAST_RECORD_OFFSET);
        return raf.readInt();
    }

    public int getLastRecordId() throws IOException {
        if (this.lastRecordId == -1) {
            lastRecordId = readLastRecordId();
        }
        return lastRecordId;
    }
    
    private long computeRecordOffset(int recordId) {
        return  RECORDS_START + RECORD_SIZE * recordId;
    }
    
    void loadBlock(int id, Block block) throws IOException, RecordNotFoundException {

        // Ids at or past the descriptor count are not in the table.
        if (id >= recordCount) {
            throw new RecordNotFoundException("ID=" + id);
        }
        
        long offset = computeRecordOffset(id);

        raf.seek(offset);

        long recordOffset = raf.readLong();
        byte flags = raf.readByte();
        
        // The offset is set before the flags because setOffset asserts the block is not reserved,
        // and a new Block starts with zero flags.
        block.setOffset(recordOffset);
        block.setSize(raf.readInt());
        block.setFlags(flags);

        block.setId(id);
    }
   
    void writeBlock(Block block) throws IOException {

        assert block.getId() >= 0 && block.getId() < recordCount;
        
        long offset = computeRecordOffset(block.getId());
        raf.seek(offset);
        
        // The raw offset lets reserved descriptors be written too.
        raf.writeLong(block.getRawOffset());
        raf.writeByte(block.getFlags());
        raf.writeInt(block.getSize());
    }

    /**
     * Writes descriptor 0 as one free 1024-byte region starting right after the table; for
     * example, 100 slots put it at 158 + 1300 = 1458. Both last ids are set to 0. The last block
     * id is written without setting its cache, which stays -1 until the next read.
     */
    private void initialize() throws IOException {
        
        long recordOffset = getRecordOffset(recordCount);
        
        Block block = new Block();
        block.setOffset(recordOffset);
        block.setSize(1024);
        block.setId(0);
        
        writeBlock(block);
        setLastRecordId(block.getId());
        writeLastBlockId(block.getId());
    }
  
}
