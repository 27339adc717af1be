/*
 * Tests sync over TLS sockets between database a and b, b being a restored copy of a that runs the
 * sync server on a free local port. A keystore made once with keytool gives b its key and, through
 * the javax.net.ssl trust store properties, serves as the client's trust store. Before each test a
 * holds one item, shared, and b is started as the server; after each test the server is shut down.
 * The tests cover logged-out and logged-in servers, refusal with a reason, clients of another
 * database, restarts on new params and the delay after repeated failed logins.
 */
package com.fensalix.db;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.PeerDatabaseException;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import lordevio.Keys;
import lordevio.SyncConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteSyncTest {

	/**
	 * The same password guards both the keystore and its key.
	 */
	static final char[] STORE_PASSWORD = "changeit".toCharArray();
	static File keystore;
	static IKeyManagerProvider keys;

	@TempDir
	File tmp;
	Database a;
	Database b;
	int port;

	/** A keystore for localhost and 127.0.0.1 made with the JDK's keytool, trusted by the client. */
	@BeforeAll
	static void makeKeystore(@TempDir File dir) throws Exception {
		keystore = new File(dir, "sync.p12");
		// keytool is taken from the running JDK, and the certificate names both hosts the tests
		// connect to, localhost and 127.0.0.1.
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sync", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype",
				"PKCS12", "-keystore", keystore.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
		assertEquals(0, p.waitFor());
		// These properties are JVM-wide and are read when the default SSL context is first built,
		// so they are set before any connection is made.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// Each call reloads the keystore from disk; checked exceptions are wrapped in
		// IllegalStateException because the lambda cannot throw them.
		keys = () -> {
			try (FileInputStream in = new FileInputStream(keystore)) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(in, STORE_PASSWORD);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, STORE_PASSWORD);
				return kmf.getKeyManagers();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed at once so the server
	 * can bind it later.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeEach
	void serverOfACopy() throws Exception {
		a = Fixtures.create(new File(tmp, "a"));
		Fixtures.add(a, null, "shared");
		// Only the copy b gets the key managers, since it is the side that serves.
		b = Fixtures.copyOf(a, tmp, "b", keys);
		port = freePort();
		// The params must be set before start so the server binds the chosen port.
		b.getSyncServer().setParams(new SyncServerParams(port));
		b.getSyncServer().start();
	}

	@AfterEach
	void stopServer() {
		b.getSyncServer().shutdown();
	}

	/**
	 * Opens and always ends its own transaction, so it works when no other transaction is open on
	 * db.
	 */
	private List<String> rootNames(Database db) throws Exception {
		Transaction tx = Fixtures.begin(db);
		try {
			return SyncTest.names(tx, tx.getRootItem());
		} finally {
			db.endTransaction();
		}
	}

	@Test
	void syncWithALoggedOutServerLogsItInAndOut() throws Exception {
		List<String> heard = new ArrayList<String>();
		// The events arrive on other threads, so heard is only touched under its own lock, which
		// awaitSize also takes.
		b.addListener(new DatabaseListenerAdapter() {
			public void syncSessionStarted(boolean locked) { synchronized (heard) { heard.add("started " + locked); } }
			public void syncSessionFinished() { synchronized (heard) { heard.add("finished"); } }
		});
		Transaction tx = Fixtures.begin(b);
		Object sub = tx.addItem(tx.getRootItem(), null, "from B");
		tx.setPropertyValues(sub, "bin", new Object[] { new byte[] { 9, 8 } }, 2);
		tx.commit();
		b.endTransaction();
		// b is logged out before the sync; the test expects the server to open it for the session,
		// report "started true", and leave it logged out afterwards.
		b.logOut(2000);
		tx = Fixtures.begin(a);
		Object item = tx.addItem(SyncTest.find(tx, "shared"), null, "from A");
		tx.setPropertyAsString(item, "s", "over TLS");
		tx.setPropertyValues(item, "bin", new Object[] { new byte[] { 1, 2, 3 } }, 2);
		tx.commit();
		a.endTransaction();

		a.syncWithRemotePeer("localhost", port, null, 1);

		assertFalse(b.isLoggedInLocally());
		b.logIn(Fixtures.PASSWORD, false);
		SyncTest.assertSameTrees(a, b);
		assertEquals(Arrays.asList("shared", "from B"), rootNames(a));
		tx = Fixtures.begin(a);
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) tx.getPropertyValues(SyncTest.find(tx, "from B"), "bin")[0]);
		a.endTransaction();
		Fixtures.awaitSize(heard, 2);
		synchronized (heard) {
			assertTrue(heard.containsAll(Arrays.asList("started true", "finished")));
		}
	}

	@Test
	void syncWithALoggedInServerChecksTheKey() throws Exception {
		Transaction tx = Fixtures.begin(a);
		// a deletes shared and adds new; b stays logged in, and after the sync it holds only new.
		tx.deleteItem(SyncTest.find(tx, "shared"));
		tx.addItem(tx.getRootItem(), null, "new");
		tx.commit();
		a.endTransaction();
		a.syncWithRemotePeer("127.0.0.1", port, null, 1);
		assertTrue(b.isLoggedInLocally());
		assertEquals(Arrays.asList("new"), rootNames(b));
		SyncTest.assertSameTrees(a, b);
	}

	@Test
	void aRefusingServerAnswersWithItsReason() throws Exception {
		// a new port: the old listening socket is let go only when the accepting thread wakes
		port = freePort();
		// With a reason given, the server refuses: the client gets a PeerDatabaseException with
		// exactly that message, and neither side changes.
		b.getSyncServer().setParams(new SyncServerParams(port, "maintenance"));
		Fixtures.add(a, null, "not sent");
		PeerDatabaseException e = assertThrows(PeerDatabaseException.class,
				() -> a.syncWithRemotePeer("localhost", port, null, 1));
		assertEquals("maintenance", e.getMessage());
		assertEquals(Arrays.asList("shared"), rootNames(b));
		assertEquals(Arrays.asList("shared", "not sent"), rootNames(a));
		// A raw connection sees the same refusal at login; later calls then fail with
		// LoginException as the cause, and discard runs even if an assertion fails.
		SyncConnection conn = new SyncConnection("localhost", port);
		try {
			assertEquals("maintenance", assertThrows(PeerDatabaseException.class, () -> conn.login(1, Keys.of(a))).getMessage());
			assertInstanceOf(LoginException.class, assertThrows(PeerDatabaseException.class, conn::getObjectIds).getCause());
			assertInstanceOf(LoginException.class, assertThrows(PeerDatabaseException.class, () -> conn.prepare(null, "t")).getCause());
		} finally {
			conn.discard();
		}
	}

	@Test
	void aClientWithAnotherKeyIsRefused() throws Exception {
		Database stranger = Fixtures.create(new File(tmp, "stranger"));
		Fixtures.add(stranger, null, "stranger's");
		// A database made separately is refused whether b is logged in or logged out, with
		// LoginException as the cause, and neither tree changes.
		for (Database db : new Database[] { stranger, b }) {
			if (db == b) {
				b.logOut(2000);
			}
			PeerDatabaseException e = assertThrows(PeerDatabaseException.class,
					() -> stranger.syncWithRemotePeer("localhost", port, null, 1));
			assertInstanceOf(LoginException.class, e.getCause());
		}
		b.logIn(Fixtures.PASSWORD, false);
		assertEquals(Arrays.asList("shared"), rootNames(b));
		assertEquals(Arrays.asList("stranger's"), rootNames(stranger));
	}

	@Test
	void newParamsRestartOnTheNewPortAndStopClosesIt() throws Exception {
		List<EventObject> events = new ArrayList<EventObject>();
		IService<SyncServerParams> server = b.getSyncServer();
		server.addServiceListener(events::add);
		int other = freePort();
		// New params on a started server give two events and leave it started on the new port,
		// which then serves a sync.
		server.setParams(new SyncServerParams(other));
		assertTrue(server.isStarted());
		assertEquals(other, server.getParams().port);
		assertEquals(2, events.size());
		Fixtures.add(a, null, "via new port");
		a.syncWithRemotePeer("localhost", other, null, 1);
		assertTrue(rootNames(b).contains("via new port"));
		// After stop, connecting to the old port fails with ConnectException once the wait below
		// has passed.
		server.stop();
		assertFalse(server.isStarted());
		Thread.sleep(1500); // the accepting thread lets go of the socket within its 1 s accept timeout
		assertThrows(ConnectException.class, () -> a.syncWithRemotePeer("localhost", other, null, 1));
	}

	@Test
	void afterMoreThanThreeFailedLoginsTheServerDelaysAndRefuses() throws Exception {
		Database stranger = Fixtures.create(new File(tmp, "stranger"));
		// Four failed logins in a row: the first three fail in under 30 s, while the fourth, i ==
		// 3, takes at least 30 s.
		for (int i = 0; i < 4; i++) {
			long start = System.currentTimeMillis();
			PeerDatabaseException e = assertThrows(PeerDatabaseException.class,
					() -> stranger.syncWithRemotePeer("localhost", port, null, 1));
			assertInstanceOf(LoginException.class, e.getCause());
			assertEquals(i == 3, System.currentTimeMillis() - start >= 30000);
		}
		assertEquals(Arrays.asList("shared"), rootNames(b));
	}
}
