package lordevio;

import com.fensalix.db.Database;

/**
 * Hands the sync server the database it serves.
 */
public interface DatabaseProvider {
	Database provideDatabase();
}
