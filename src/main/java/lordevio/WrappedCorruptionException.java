/*
 * Corruption error that always carries the cause passed to it.
 */
package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;

public class WrappedCorruptionException extends DataCorruptionException {

	public WrappedCorruptionException(Throwable cause) {
		super(cause);
	}

}
