package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;

/**
 * Raised when a system property of a node is missing or holds a value of the wrong form.
 */
public class MalformedPropertyException extends DataCorruptionException {

	public MalformedPropertyException(Throwable cause) {
		super(cause);
	}

}
