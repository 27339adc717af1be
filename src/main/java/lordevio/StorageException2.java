package lordevio;

/**
 * Signals a damaged record table or file format, often wrapping a lookup failure.
 */
public class StorageException2 extends DbException  {

        public StorageException2() {
            super();
        }

    
        public StorageException2(String message) {
            super(message);
        }

 
        public StorageException2(Throwable cause) {
            super(cause);
        }

    
        public StorageException2(String message, Throwable cause) {
            super(message, cause);
        }

        
}
