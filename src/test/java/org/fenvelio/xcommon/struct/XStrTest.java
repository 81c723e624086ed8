/*
 * Tests the XStr helpers for converting between naming cases, counting, byte and Base64 coding,
 * joining, formatting and reading a stream into text. It also tests the small Joiner and Builder
 * types, and the range check in XNumber.
 */
package org.fenvelio.xcommon.struct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;
import org.junit.jupiter.api.Test;

class XStrTest {

    @Test
    void caseConversions() {
        assertEquals("user_name", XStr.toSnakeFromCamel("userName"));
        assertEquals("user_name", XStr.toSnakeFromPascal("UserName"));
        assertEquals("USER_NAME", XStr.toSnakeUpperFromKebab("user-name"));
        assertEquals("userName", XStr.toCamelFromSnake("user_name"));
        // A trailing underscore has no letter after it to capitalize, so it stays as it is.
        assertEquals("user_", XStr.toCamelFromSnake("user_"));
        assertEquals("userName", XStr.toCamelFromSnakeUpper("USER_NAME"));
        assertEquals("UserName", XStr.toPascalFromKebab("user-name"));
        assertEquals("user-name", XStr.toKebabFromPascal("UserName"));
        assertEquals(List.of("a_b", "c"), XStr.toSnakeFromCamel(List.of("aB", "c")));
        // sliceEdge drops the first and the last character.
        assertEquals("abc", XStr.sliceEdge("[abc]"));
    }

    @Test
    void encodingJoinFormatAndBuild() {
        // Matches are counted without overlap, so "aaa" holds "aa" once.
        assertEquals(1, XStr.count("aaa", "aa"));
        assertTrue(XStr.isEmpty(""));
        // isEmpty does not trim, so a single space is not empty.
        assertFalse(XStr.isEmpty(" "));
        // encode gives UTF-8 bytes, two of them for this letter, and decode reverses it.
        assertArrayEquals(new byte[] { (byte) 0xc3, (byte) 0xa9 }, XStr.encode("é"));
        assertEquals("é", XStr.decode(XStr.encode("é")));
        // URL-safe alphabet: '-' and '_' instead of '+' and '/'.
        assertEquals("-_8=", XStr.decodeBase64(new byte[] { (byte) 0xfb, (byte) 0xff }));
        // encodeBase64 takes the text back to the bytes that decodeBase64 produced.
        assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, XStr.encodeBase64("-_8="));
        // A null item is joined as the word "null".
        assertEquals("a,1,null", XStr.join(",", "a", 1, null));
        assertEquals("a-b", XStr.join("-", List.of("a", "b")));
        assertEquals("x=1", XStr.format("x=%s", 1));
        long ms = XTime.fromStrMs("2024-01-02", XTime.FM_HYPHEN_YMD);
        // The date pattern is applied first, with 'day %s' quoted so it passes through, and the %s
        // is then filled with 5.
        assertEquals("2024-01-02 day 5", XStr.formatMs("yyyy-MM-dd 'day %s'", ms, 5));
        // formatSec takes seconds, hence ms / 1000.
        assertEquals("2024", XStr.formatSec("yyyy", ms / 1000));
        assertEquals("text", XStr.build(new ByteArrayInputStream("text".getBytes())));
        // An empty stream gives null, not an empty string.
        assertNull(XStr.build(new ByteArrayInputStream(new byte[0])));
        // add() with no argument appends an empty item, which gives the double comma.
        assertEquals("a,,b", new XStr.Joiner(",").add("a").add().add("b").toString());
        assertEquals("1null", new XStr.Builder().append(1).append(null).toString());

        // The lower bound 2 is inclusive. Bounds given in the wrong order (3 then 2) throw XError.
        assertTrue(XNumber.in(2, 2, 3.5));
        assertFalse(XNumber.in(4, 2, 3.5));
        assertThrows(XError.class, () -> XNumber.in(1, 3, 2));
    }
}
