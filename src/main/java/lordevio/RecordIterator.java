/*
 * Forward cursor over stored records, yielding each record's bytes or its id.
 */
package lordevio;

import java.io.IOException;

/**
 * RecordIterator deleted record skipping iterator
 */
public interface RecordIterator {    
    

    boolean hasNext();

    
    byte[] readNext() throws  IOException, RecordStoreException;

    
    int nextId() throws IOException, RecordStoreException;
}
