/*
 * Checks that XConfig reads named sections from ini and YAML sources through typed getters, that a
 * YAML section shadows an ini one, and how defaults, missing keys and key or name checks behave.
 * Each test builds XConfig from a section name, and the error tests match exact message text.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class XConfigTest {

    @Test
    void readsIniAndYamlSectionsWithTypedGetters() {
        XConfig ini = new XConfig("xtest_ini");
        assertEquals(8080, ini.getInt("port"));
        assertEquals(8080L, ini.getLong("port"));
        assertEquals(0.5, ini.getDouble("ratio"));
        assertEquals(0.5f, ini.getFloat("ratio"));
        // The single "list" value parses both as a List of Integer and as a Set of Long, so one
        // stored value serves every collection getter.
        assertEquals(List.of(1, 2, 3), ini.getLsInt("list"));
        assertEquals(Set.of(1L, 2L, 3L), ini.getSetLong("list"));

        XConfig yaml = new XConfig("xtest_yaml");
        assertEquals("alpha", yaml.getStr("name"));
        assertTrue(yaml.getBool("enabled"));
        assertEquals(Set.of("a", "b"), yaml.getSetStr("tags"));
        // The same "tags" value keeps order and the repeated "a" as a list, while the set form
        // collapses it to two entries.
        assertEquals(List.of("a", "b", "a"), yaml.getLsStr("tags"));
        // A YAML section replaces the ini section of the same name.
        assertEquals("yaml", new XConfig("xtest_shadow").getStr("from"));
    }

    @Test
    void defaultsAndErrors() {
        XConfig ini = new XConfig("xtest_ini");
        // "bad" holds text that is not an int, so the default is returned rather than an error; a
        // missing key likewise yields its default.
        assertEquals(7, ini.getInt("bad", 7));
        assertEquals(9, ini.getInt("none", 9));
        assertEquals(List.of(4), ini.getLsInt("none", List.of(4)));
        // Without a default, the same keys throw, and the message names both the config and the
        // key.
        assertEquals("Config 'xtest_ini'. Key 'bad'. Value invalid",
                assertThrows(XError.class, () -> ini.getInt("bad")).getMessage());
        assertEquals("Config 'xtest_ini'. Key 'none' missing",
                assertThrows(XError.class, () -> ini.getStr("none")).getMessage());
        assertEquals("Config 'xtest_none' missing",
                assertThrows(XError.class, () -> new XConfig("xtest_none")).getMessage());
        // Every key present in the section must be among those listed; "bad" is left out, so the
        // check throws and names it.
        assertTrue(assertThrows(XError.class, () -> ini.checkKeyValid("port", "ratio", "list"))
                .getMessage().startsWith("Config 'xtest_ini'. Key 'bad' invalid"));
        ini.checkKeyValid("port", "ratio", "list", "bad");
        // checkNamePrefix returns the config name when it starts with the prefix and throws
        // otherwise.
        assertEquals("xtest_ini", ini.checkNamePrefix("xtest_"));
        assertThrows(XError.class, () -> ini.checkNamePrefix("xrest_"));
    }
}
