/*
 * Tests the shared JSON and YAML mappers on an XObject subclass and on XObj and XConfig. Output
 * holds fields only, leaves out null fields and writes a Timestamp as whole seconds; reading it
 * back gives an equal object with an equal hash. Maps nested at any depth read into an XObj come
 * back as XObj, and XConfig and XObj serialize as their plain entries. XYaml reads and writes
 * strings and files, taking a path, File, stream or URL, and reads a top-level mapping into a map
 * of typed values.
 */
package org.fenvelio.xcommon.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XJsonTest {

    static final class Item extends XObject {
        String name;
        Integer count;
        Timestamp time;
        List<String> tags;

        /**
         * A getter-style method with no backing field stays out of the output, as the expected
         * JSON shows.
         */
        String getUpper() {
            return "NOT A FIELD";
        }
    }

    static Item item() {
        Item item = new Item();
        item.name = "a";
        item.time = new Timestamp(5_000);
        item.tags = List.of("x");
        return item;
    }

    @Test
    void jsonFieldsOnlyNullsOutTimestampsAsSeconds() {
        String json = XJson.toStr(item());
        // count is null and is left out; 5,000 ms becomes 5.
        assertEquals("{\"name\":\"a\",\"time\":5,\"tags\":[\"x\"]}", json);
        // XObject.toString gives the same JSON text.
        assertEquals(json, item().toString());
        Item back = XJson.fromStr(json, Item.class);
        assertEquals(item(), back);
        assertEquals(1, new HashSet<>(List.of(item(), back)).size());
        back.count = 1;
        // Equality covers every field, so setting count breaks it.
        assertNotEquals(item(), back);

        XObj obj = XJson.fromStr("{\"in\":{\"ls\":[{\"a\":1}]}}", XObj.class);
        // Maps nested inside lists become XObj too, not only the top level.
        assertTrue(obj.getXObj("in").getLsXObj("ls").get(0) instanceof XObj);
        // XConfig is written as its entries alone.
        assertEquals("{\"host\":\"h\"}", XJson.toStr(new XConfig().put("host", "h")));
        assertEquals("{\"o\":{\"a\":1}}", XJson.toStr(new XObj().put("o", new XObj().put("a", 1))));
        // Malformed JSON surfaces as XError.
        assertThrows(XError.class, () -> XJson.fromStr("{bad", Item.class));
    }

    @Test
    void yamlRoundTrip(@TempDir Path dir) throws IOException {
        String yaml = XYaml.toStr(item());
        assertTrue(yaml.contains("time: 5"));
        assertEquals(item(), XYaml.fromStr(yaml, Item.class));
        // fromStrToMap reads each top-level key into the given type; s becomes an XObj equal to
        // one built from {a=1}.
        assertEquals(XObj.fromObject(Map.of("a", 1)), XYaml.fromStrToMap("s:\n  a: 1\n", XObj.class).get("s"));
        String path = dir + "/sub/item.yaml";
        // toFile creates the missing sub folder and returns true.
        assertTrue(XYaml.toFile(path, item()));
        assertEquals(item(), XYaml.fromFile(path, Item.class));
        assertEquals(item(), XYaml.fromFile(new File(path), Item.class));
        try (FileInputStream stream = new FileInputStream(path)) {
            assertEquals(item(), XYaml.fromFile(stream, Item.class));
        }
        assertEquals("a", XYaml.fromFileToMap(new File(path).toURI().toURL(), Object.class).get("name"));
        // An int is not a file source, so fromFile throws.
        assertThrows(XError.class, () -> XYaml.fromFile(1, Item.class));
    }
}
