package lordevio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests FileRecordStore slot reuse and growth, and CryptoStore encryption, reopening and key
 * checks. Both tests write into a temporary directory, close the store, reopen the same file and
 * compare the bytes read back with the bytes written.
 */
class StoreTest {

	@TempDir
	File tmp;

	/**
	 * Deterministic test data: byte i is seed plus i, wrapping at 256.
	 */
	static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) (seed + i);
		}
		return b;
	}

	@Test
	void recordStoreReusesFreedSlotsAndGrowsItsTable() throws Exception {
		File file = new File(tmp, "records");
		FileRecordStore store = new FileRecordStore();
		store.create(file, 20, new byte[] { 7 });
		int big = store.add(bytes(100, 1), 0, 100);
		int next = store.add(bytes(10, 2), 0, 10);
		// Deleting the 100-byte record frees its slot, and a later 40-byte add is given the same
		// id.
		store.delete(big);
		assertThrows(RecordNotFoundException.class, () -> store.read(big));
		int small = store.add(bytes(40, 3), 0, 40);
		assertEquals(big, small);
		assertArrayEquals(bytes(40, 3), store.read(small));
		// addRecord reserves an id with no data, so reads fail until update fills it.
		int reserved = store.addRecord();
		assertThrows(RecordNotFoundException.class, () -> store.read(reserved));
		store.update(reserved, bytes(5, 4), 0, 5);
		assertArrayEquals(bytes(5, 4), store.read(reserved));
		// Growing a record from 10 to 300 bytes keeps its id.
		store.update(next, bytes(300, 5), 0, 300);

		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < 40; i++) {
			ids.add(store.add(bytes(30 + i, i), 0, 30 + i));
		}
		// Forty more records push the table past the 20 it was created with.
		assertTrue(store.capacity() > 20);
		store.flush();
		store.close();

		FileRecordStore reopened = new FileRecordStore();
		reopened.open(file);
		assertEquals(7, reopened.readUserHeader()[0]);
		for (int i = 0; i < 40; i++) {
			assertArrayEquals(bytes(30 + i, i), reopened.read(ids.get(i)));
		}
		assertArrayEquals(bytes(300, 5), reopened.read(next));
		assertArrayEquals(bytes(40, 3), reopened.read(small));
		// 43 occupied records: the 40 from the loop plus small, reserved and next; big's id was
		// reused by small.
		assertEquals(43, reopened.countOccupied());
		reopened.close();
	}

	@Test
	void cryptoStoreRoundTripsEveryPaddingLengthAndChecksKeys() throws Exception {
		File file = new File(tmp, "crypto");
		CryptoStore store = new CryptoStore();
		store.create(file, 100, 10, (short) 256, "pw");
		List<Integer> ids = new ArrayList<Integer>();
		// Lengths 0 through 40 cover every padding remainder several times over.
		for (int length = 0; length <= 40; length++) {
			ids.add(store.add(bytes(length, length), 0, length));
		}
		byte[] key = store.getKeyBytes();
		assertTrue(store.checkPassword("pw"));
		assertFalse(store.checkPassword("other"));
		store.close();

		store = new CryptoStore();
		store.open(file);
		// After reopening, the key saved from the first session is installed directly, with no
		// password.
		store.setKeyBytes(key);
		assertTrue(store.checkKey(key));
		assertFalse(store.checkKey(new byte[key.length]));
		for (int length = 0; length <= 40; length++) {
			assertArrayEquals(bytes(length, length), store.read(ids.get(length)));
		}
		store.close();

		FileRecordStore raw = new FileRecordStore();
		raw.open(file);
		// The raw record bytes differ from the plaintext, so data is stored encrypted.
		assertFalse(Arrays.equals(bytes(40, 40), raw.read(ids.get(40))));
		// A user header truncated to 20 bytes is rejected when parsed as an encryption header.
		assertThrows(RecordStoreException.class, () -> new EncryptionHeader().fromBytes(Arrays.copyOf(raw.readUserHeader(), 20)));
		raw.close();
		// 20 input bytes come out as 32, with the 12 extra bytes set to zero.
		assertArrayEquals(Arrays.copyOf(bytes(20, 1), 32), new DatabaseStore(tmp).padToBlock(bytes(20, 1), 0, 20));
	}
}
