/*
 * Checks XMem conversions between kilobyte counts and unit strings, in both directions.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class XMemTest {

    @Test
    void memoryUnitsBothWays() {
        // Counts are in kilobytes: 2048 gives "2MB", the unit case is ignored on input, and the
        // output is upper case.
        assertEquals("2MB", XMem.toStr(2048, "MB"));
        assertEquals("2MB", XMem.toStr(2048, "mb"));
        assertEquals("1G", XMem.toStr(XMem.KB_GB, "G"));
        assertEquals(2 * XMem.KB_GB, XMem.fromStr("2GB"));
        // Fractions are accepted: 1.5 × 1024 = 1536 kilobytes.
        assertEquals(1536, XMem.fromStr("1.5M"));
        assertEquals(7, XMem.fromStr("7kb"));
        // An unknown unit such as PB throws.
        assertThrows(RuntimeException.class, () -> XMem.fromStr("7PB"));
    }
}
