/*
 * Checked exception used when an id lies outside the descriptor table or names no record that
 * read, update or delete can act on.
 */
package lordevio;

public class RecordNotFoundException extends DbException {
  
        public RecordNotFoundException() {
            super();
        }
  
        
        public RecordNotFoundException(String message) {
            super(message);
        }
   
        public RecordNotFoundException(Throwable cause) {
            super(cause);
        }

        
        public RecordNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
}
