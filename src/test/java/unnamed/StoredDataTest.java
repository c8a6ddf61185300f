/*
 * Exercises BlockSerializer, EncryptedBlock, RecordList, HamperStore and SplitVector without
 * starting the program, checking exact byte sizes, round trips and error messages. The serializer
 * is used in two ways: serialize and deserialize for whole objects, or setInputBytes followed by a
 * single read method for one value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/**
 * The serializer, the licence block and the lists as they are kept in the record stores.
 */
public class StoredDataTest {
	@Test
	public void numbersTakeOneTwoFourOrNineBytes() {
		// The sizes trace the ranges: -32 to 31 fit in one byte, 32 and 4095 in two, and -4097 and
		// 0x0FFFFFFF in four. 0x10000000 and Long.MIN_VALUE need nine.
		long[] values = { -32, 31, 32, -4097, 4095, 0x0FFFFFFF, 0x10000000, Long.MIN_VALUE };
		int[] sizes = { 1, 1, 2, 4, 2, 4, 9, 9 };
		BlockSerializer serializer = new BlockSerializer();
		for (int i = 0; i < values.length; i++) {
			byte[] bytes = serializer.serialize(Long.valueOf(values[i]));
			assertEquals(values[i] + "", sizes[i], bytes.length);
			serializer.setInputBytes(bytes);
			assertEquals(values[i], serializer.readLong());
		}
	}

	@Test
	public void objectsComeBackAsWritten() {
		Vector vector = new Vector();
		vector.addElement("a");
		vector.addElement(Integer.valueOf(7));
		BlockSerializer serializer = new BlockSerializer();
		// A null, typed arrays and a Vector nest inside an Object array and come back with their
		// types. The Vector is compared element by element.
		Object[] back = (Object[]) serializer.deserialize(serializer.serialize(new Object[] {
			"text", new byte[] { 1, 2 }, new int[] { 5, -70000 }, null, vector }));
		assertEquals("text", back[0]);
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) back[1]);
		assertArrayEquals(new int[] { 5, -70000 }, (int[]) back[2]);
		assertNull(back[3]);
		assertEquals(vector, back[4]);
	}

	@Test
	public void faultsInTheStreamAreReported() {
		BlockSerializer serializer = new BlockSerializer();
		// A 65536-byte array serializes, but deserialize rejects it with IslException code 3003
		// wrapping an IOException.
		byte[] bytes = serializer.serialize(new Object[] { "ok", new byte[65536] });
		try {
			serializer.deserialize(bytes);
			fail();
		} catch (Exception e) {
			assertEquals(3003, ((IslException) e).getCode());
			assertEquals("java.io.IOException: Object too large to stream", e.toString());
		}
		try {
			// An unknown type byte is reported by its unsigned value, so 0x86 shows as 134.
			serializer.deserialize(new byte[] { (byte) 0x86 });
			fail();
		} catch (Exception e) {
			assertEquals("Streamer unsupported object type: 134", e.getMessage());
		}
		// readString on bytes written for an Integer fails with Stream corrupt.
		serializer.setInputBytes(serializer.serialize(Integer.valueOf(1)));
		try {
			serializer.readString();
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof IOException);
			assertEquals("Stream corrupt", e.getMessage());
		}
	}

	@Test
	public void theLicenceBlockIsKeptEncrypted() {
		byte[] data = "plain licence data".getBytes();
		BlockSerializer serializer = new BlockSerializer();
		byte[] stored = serializer.serialize(new EncryptedBlock(0x1234567890ABCDEFL, data));
		// The stored bytes must not show the plain text. Only deserializing the block gives the
		// data back.
		assertEquals(-1, new String(stored).indexOf("licence"));
		EncryptedBlock block = (EncryptedBlock) serializer.deserialize(stored);
		assertArrayEquals(data, (byte[]) block.getValue());
	}

	@Test
	public void listsOfManyBatchesReadBackInOrder() throws Exception {
		RecordList list = new RecordList("Big", 0);
		Vector names = new Vector();
		// With 250 foods the list spans many batches, and decodeAll must return the names in the
		// order they were added.
		for (int i = 0; i < 250; i++) {
			names.addElement("FOOD " + i);
			list.addEncoded("FOOD " + i, new Decimal[] { new Decimal(i), new Decimal(1), new Decimal(2),
					new Decimal(3), new Decimal(4) });
		}
		byte[] bytes = list.toByteArray();
		HamperStore store = HamperStore.fromBytes(null, 0, bytes);
		assertEquals(names, RecordList.decodeAll(store));
		// Values come back with three places, so 123 reads as 123.000.
		assertEquals("123.000", new PackedValues(store.find("FOOD 123")).toValues()[0].toString());
		try {
			// The message counts from one, so index 1 reports hamper2. Bytes made for index 0 do
			// not read as index 1.
			HamperStore.fromBytes(null, 1, bytes);
			fail();
		} catch (Exception e) {
			assertEquals("hamper2 is corrupt", e.getMessage());
		}
	}

	@Test
	public void storedKeysSplitOnTheBar() {
		assertEquals("[hamper1.dat, hamper2.dat]", new SplitVector("hamper1.dat|hamper2.dat", '|').toString());
		// A trailing bar gives an empty last entry, while an empty string gives no entries at all.
		assertEquals("[a, b, ]", new SplitVector("a|b|", '|').toString());
		assertEquals("[]", new SplitVector("", '|').toString());
	}
}
