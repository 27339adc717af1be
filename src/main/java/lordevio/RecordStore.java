/*
 * Operations of a record store kept in one file: open and close it, then add, read, update and
 * delete variable-length records by integer id. It can also reserve an id before its data exists,
 * iterate over records, count them, dump the layout and copy out the raw file.
 */
package lordevio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * RecordStore library interface
 */
public interface RecordStore {

    void open(File path) throws IOException, RecordStoreException;
  
    void close() throws IOException;


    void flush() throws IOException ;


    String dumpById() throws RecordStoreException, IOException;
  
    String dumpByOffset() throws RecordStoreException, IOException ;

 
    /**
     * countUsed counts free regions too, while countOccupied counts only records holding data.
     */
    int countUsed() throws RecordStoreException, IOException ;       
 
    int capacity();

    void update(int recordId, byte[] newData, int offset, int length) 
            throws IOException, RecordNotFoundException, RecordStoreException ;
  
    int add(byte[] data, int offset, int length) throws IOException, RecordStoreException;
  
    byte[] read(int recordId) throws IOException, RecordNotFoundException, RecordStoreException;

 
    int countOccupied() throws IOException, RecordStoreException ;

  
    void delete(int recordId) throws RecordNotFoundException, RecordStoreException, IOException;


    RecordIterator openCursor() throws IOException, RecordStoreException;


    int addRecord() throws RecordStoreException, IOException ;


    void export(OutputStream os) throws IOException ;

}
