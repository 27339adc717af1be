/*
 * Marks a data corruption failure as a checksum problem, optionally carrying its cause.
 */
package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;

public class ChecksumCorruptionException extends DataCorruptionException {

	public ChecksumCorruptionException() {
		
	}

	public ChecksumCorruptionException(Throwable cause) {
		super(cause);
	}

}
