/*
 * Corruption error raised when a blob record's marker or length is wrong.
 */
package lordevio;

import com.fensalix.db.exceptions.DataCorruptionException;

public class SchemaCorruptionException extends DataCorruptionException {

	public SchemaCorruptionException() {
		
	}

	public SchemaCorruptionException(Throwable cause) {
		super(cause);
	}

}
