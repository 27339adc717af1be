package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;

/**
 * Raised when a node refers to a parent or child id that the session cannot find.
 */
public class DanglingNodeException extends DataCorruptionException {

	public DanglingNodeException(Throwable cause) {
		super(cause);
	}

}
