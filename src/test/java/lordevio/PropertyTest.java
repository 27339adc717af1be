/*
 * Checks Property value conversion, node removal rules and the binary record form of properties.
 * Every test works on a node built directly with id 5 on a session given null. The tests cover how
 * a value set with one type answers getters of another type, when a conversion is refused, and
 * that each property type survives writeTo followed by readFrom.
 */
package lordevio;

import static org.junit.jupiter.api.Assertions.*;

import com.fensalix.db.UniqueID;
import com.fensalix.db.exceptions.UnsupportedOperationException;
import com.fensalix.db.exceptions.ValueFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class PropertyTest {

	/**
	 * A detached node, so property logic can be tested with no database store opened.
	 */
	static Node node() {
		return Node.createWithId(NodeId.fromInt(5), new DatabaseSession(null));
	}

	@Test
	void valuesConvertBetweenTypesAsTheGettersState() throws Exception {
		Node n = node();
		assertEquals(12, n.setProperty("s", "12").getLong());
		assertEquals(12.0, n.getProperty("s").getDouble());
		// "yes" reads as false while "TRUE" reads as true, so the word true matches regardless of
		// case.
		assertFalse(n.setProperty("s", "yes").getBoolean());
		assertTrue(n.setProperty("s", "TRUE").getBoolean());
		assertThrows(NumberFormatException.class, () -> n.setProperty("s", "x").getLong());
		// Conversion to long drops the fraction toward zero, so -2.9 becomes -2.
		assertEquals(-2, n.setProperty("d", -2.9).getLong());
		Calendar c = n.setProperty("l", 1000L).getCalendar();
		assertEquals(1000, c.getTimeInMillis());
		Calendar date = Calendar.getInstance();
		// 86,400,000 ms per day times 365 gives 31,536,000,000 ms, one year after the epoch.
		date.setTimeInMillis(86400000L * 365);
		Property p = n.setProperty("date", date);
		assertEquals(5, p.getType());
		// A Calendar property reports type 5, and its string form parses back to the same
		// millisecond.
		assertEquals(date.getTimeInMillis(), n.setProperty("iso", p.getString()).getCalendar().getTimeInMillis());
		assertThrows(ValueFormatException.class, () -> n.setProperty("b", true).getCalendar());
		assertThrows(ValueFormatException.class, () -> n.setProperty("s", "text").setBytes(new byte[1]));
		// An Object array creates a multi-valued property; single-value getters such as getString
		// are refused on it.
		Property multi = n.setProperty("m", new Object[] { "a" }, 1);
		assertThrows(ValueFormatException.class, () -> multi.getString());
		assertThrows(ValueFormatException.class, () -> multi.setValues(new Object[] { 1L }, 3));
		assertArrayEquals(new long[] { 1 }, multi.getLengths());
		// Setting an empty array returns null and removes the property entirely.
		assertNull(n.setProperty("m", new Object[0], 1));
		assertNull(n.findProperty("m"));
		assertThrows(ValueFormatException.class, () -> n.getProperty("s").setStringOfType("x", 3));
		// getString yields "12" from these bytes while getLength still counts all four stored
		// bytes.
		Property bin = n.setProperty("bin", new byte[] { 0, 2, '1', '2' });
		assertEquals("12", bin.getString());
		assertEquals(12, bin.getLong());
		assertEquals(4, bin.getLength());
		// getLengths gives one entry per binary value, here 1 and 2.
		assertArrayEquals(new long[] { 1, 2 }, n.setProperty("bins", new Object[] { new byte[1], new byte[2] }, 2).getLengths());
	}

	@Test
	void theRootRefusesRemovalBeforeTouchingItsChildren() throws Exception {
		Node root = node();
		Node child = root.addNode("child");
		// Removing the root fails before any child is detached, so the child stays present and
		// counted.
		assertThrows(UnsupportedOperationException.class, root::remove);
		assertFalse(child.isRemoved());
		assertEquals(1, root.getChildren().getSize());
	}

	@Test
	void propertiesRoundTripThroughTheirRecordForm() throws Exception {
		Node n = node();
		UniqueID id = UniqueID.createNewUUID();
		Property[] written = { n.setProperty("s", "text"), n.setProperty("l", 5L), n.setProperty("d", 2.5),
				n.setProperty("b", true), n.setProperty("u", id), n.setProperty("t", "nt:x", 7),
				n.setProperty("dates", new Object[] { Calendar.getInstance() }, 5), n.setProperty("path", "a/b", 8),
				n.setProperty("ids", new Object[] { id }, 9) };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Property p : written) {
			// All properties are written back to back into one stream and then read in the same
			// order.
			p.writeTo(out);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (Property p : written) {
			Property read = new Property(n);
			read.readFrom(in);
			assertEquals(p, read);
		}
		// Once the stream is used up, a further read is reported as a checksum failure.
		assertThrows(ChecksumCorruptionException.class, () -> new Property(n).readFrom(in));
	}
}
