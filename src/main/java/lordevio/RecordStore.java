package lordevio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * RecordStore library interface
 */
public interface RecordStore {

    void open(File path) throws IOException, StorageException2;
  
    void close() throws IOException;


    void flush() throws IOException ;


    String dumpById() throws StorageException2, IOException;
  
    String dumpByOffset() throws StorageException2, IOException ;

 
    int countUsed() throws StorageException2, IOException ;       
 
    /**
     * Number of record table slots, not bytes.
     */
    int capacity();

    /**
     * The record keeps its id even when its data has to move.
     */
    void update(int recordId, byte[] newData, int offset, int length) 
            throws IOException, RecordNotFoundException, StorageException2 ;
  
    int add(byte[] data, int offset, int length) throws IOException, StorageException2;
  
    byte[] read(int recordId) throws IOException, RecordNotFoundException, StorageException2;

 
    int countOccupied() throws IOException, StorageException2 ;

  
    void delete(int recordId) throws RecordNotFoundException, StorageException2, IOException;


    RecordIterator openCursor() throws IOException, StorageException2;


    /**
     * Reserves an id without data; fill it later with update.
     */
    int addRecord() throws StorageException2, IOException ;


    void export(OutputStream os) throws IOException ;

}
