package lordevio;

/** The key a logged-in database hands its sync peer, for tests that speak the protocol themselves. */
public class Keys {

	public static byte[] of(AbstractDatabase db) {
		return db.manager.storage.store.getKeyBytes();
	}
}
