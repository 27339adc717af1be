/*
 * Common checked base for the store's exceptions, passing message and cause straight to Exception.
 */
package lordevio;

public abstract class DbException extends Exception {  
    
    public DbException() {
        super();
    }

  
    public DbException(String message) {
        super(message);
    }
      
    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
