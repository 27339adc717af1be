/*
 * Supplies SSL key managers to the sync server built by Database.
 */
package com.fensalix.db;

import javax.net.ssl.KeyManager;

public interface IKeyManagerProvider {
	KeyManager[] getKeyManagers();
}
