/*
 * Tests the byte codec and the id codec. The first test round-trips primitives, primitive arrays
 * and strings through encode and the matching to-method, and pins the byte order with one int. The
 * second encodes ints and longs into prefixed id strings under a salt, checks that a different
 * salt changes both the string and the decoded value, and checks that the list forms drop entries
 * that cannot be encoded or decoded.
 */
package org.fenvelio.xcommon.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class XCodecTest {

    @Test
    void numbersToLittleEndianBytesAndBack() {
        // 0x0201 comes out as bytes 1, 2, 0, 0: the low byte is first and an int takes four bytes.
        assertArrayEquals(new byte[] { 1, 2, 0, 0 }, XCodec.encode(0x0201));
        assertEquals(0x0201, XCodec.toInt(XCodec.encode(0x0201)));
        assertEquals(-5L, XCodec.toLong(XCodec.encode(-5L)));
        assertEquals(1.5f, XCodec.toFloat(XCodec.encode(1.5f)));
        assertEquals(2.25, XCodec.toDouble(XCodec.encode(2.25)));
        assertArrayEquals(new int[] { 1, 2 }, XCodec.toArrInt(XCodec.encode(new int[] { 1, 2 })));
        assertArrayEquals(new long[] { 3, 4 }, XCodec.toArrLong(XCodec.encode(new long[] { 3, 4 })));
        assertArrayEquals(new float[] { 5 }, XCodec.toArrFloat(XCodec.encode(new float[] { 5 })));
        assertArrayEquals(new double[] { 6 }, XCodec.toArrDouble(XCodec.encode(new double[] { 6 })));
        assertEquals("text", XCodec.toStr(XCodec.encode("text")));
    }

    @Test
    void idsRoundTripWithSaltAndListsDropInvalid() {
        String id = XCodec.encodeIdInt(42, 7);
        assertTrue(id.startsWith("x-"));
        assertEquals(42, XCodec.decodeIdInt(id, 7));
        // A wrong salt does not fail; it gives back something other than 42, so a salt mismatch
        // cannot be spotted by an exception.
        assertNotEquals(42, XCodec.decodeIdInt(id, 8));
        assertNotEquals(id, XCodec.encodeIdInt(42, 8));
        assertEquals(1234567890123L, XCodec.decodeIdLong(XCodec.encodeIdLong(1234567890123L, 3), 3));
        // Zero encodes to null, and an empty id decodes to null.
        assertNull(XCodec.encodeIdInt(0, 7));
        assertNull(XCodec.decodeIdInt("", 7));

        // Of 1, null, -2 and 3 only 1 and 3 survive encoding, so the list shrinks to two entries.
        List<String> ids = XCodec.encodeIdInt(Arrays.asList(1, null, -2, 3), 5);
        assertEquals(2, ids.size());
        // Empty and null strings are skipped on decode, leaving the two valid ids in input order.
        assertEquals(List.of(1, 3), XCodec.decodeIdInt(Arrays.asList(ids.get(0), "", null, ids.get(1)), 5));
        List<String> idsLong = XCodec.encodeIdLong(List.of(8L, 0L), 5);
        // 0L is dropped on encode, as zero is in the int case, so only 8 comes back.
        assertEquals(List.of(8L), XCodec.decodeIdLong(idsLong, 5));
    }
}
