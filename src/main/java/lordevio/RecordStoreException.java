/*
 * Checked exception for store-level failures, such as an unknown file version, a bad last-block id
 * or a wrapped lookup failure.
 */
package lordevio;

public class RecordStoreException extends DbException  {

        public RecordStoreException() {
            super();
        }

    
        public RecordStoreException(String message) {
            super(message);
        }

 
        public RecordStoreException(Throwable cause) {
            super(cause);
        }

    
        public RecordStoreException(String message, Throwable cause) {
            super(message, cause);
        }

        
}
