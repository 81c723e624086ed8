/*
 * Tests XObj, a map-backed object with typed getters, and XLs, a list page carrying a total.
 * fromObject accepts JSON text, a map or a plain object, copies the data, and returns null for
 * null. Getters convert values where they can, such as a numeric string to int, and the forms with
 * a fallback return it when a key is missing or holds a value that cannot be converted.
 */
package org.fenvelio.xcommon.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XObjTest {

    static final class Point {
        int x = 1;
        String label = "p";
        /**
         * A transient field does not become an entry, as the point check shows.
         */
        transient int skipped = 5;
    }

    @Test
    void fromJsonTextMapAndObjectWithTypedGetters() {
        XObj obj = XObj.fromObject("{\"n\":\"12\",\"f\":1.5,\"b\":\"true\",\"t\":60,\"ls\":[{\"k\":1},null,3],\"in\":{\"s\":\"v\"}}");
        assertEquals(12, obj.getInt("n"));
        assertEquals(12L, obj.getLong("n"));
        assertEquals(1.5, obj.getDouble("f"));
        assertEquals(1.5f, obj.getFloat("f"));
        assertTrue(obj.getBool("b"));
        // The number 60 becomes a Timestamp of 60 seconds, which is 60,000 milliseconds.
        assertEquals(new Timestamp(60_000), obj.getTimestamp("t"));
        assertEquals("v", obj.getXObj("in").getStr("s"));
        // Elements that are not maps, and nulls, are dropped.
        assertEquals(1, obj.getLsXObj("ls").size());
        assertEquals(1, obj.getLsXObj("ls").get(0).getInt("k"));

        assertEquals(5, obj.getInt("missing", 5));
        // Asking an int of a key that holds a nested object gives the fallback instead of
        // throwing.
        assertEquals(5, obj.getInt("in", 5));
        assertEquals("d", obj.getStr("missing", "d"));
        // A string value is not an XObj, so getXObj returns null.
        assertNull(obj.getXObj("n"));
        assertEquals(List.of(), obj.getLsXObj("n", List.of()));
        assertNull(XObj.fromObject(null));

        Map<Object, Object> map = new HashMap<>(Map.of("a", 1));
        XObj copy = XObj.fromObject(map);
        copy.put("b", 2);
        // fromObject copied the map, so putting into the copy leaves the source with one entry.
        assertEquals(1, map.size());
        XObj nested = new XObj().put("in", copy);
        // An XObj put as a value is kept as is; getXObj returns the same instance.
        assertSame(copy, nested.getXObj("in"));

        XObj point = XObj.fromObject(new Point());
        assertEquals(Map.of("x", 1, "label", "p"), point.getMap());
        // A plain string is not accepted by putAll.
        assertThrows(XError.class, () -> new XObj().putAll("text"));
    }

    @Test
    void lsPageKeepsWholeTotal() {
        // Arguments 2 and 3 take three items starting at index 2, while total stays the full size
        // 10.
        XLs<Integer> page = new XLs<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), 2, 3);
        assertEquals(List.of(2, 3, 4), page.getLsData());
        assertEquals(10, page.getTotal());
        // A single item gives total 1, and no items give total 0.
        assertEquals(1, new XLs<>("one").getTotal());
        assertEquals(0, new XLs<>().getTotal());
    }
}
