package org.fenvelio.xcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.fenvelio.xcommon.base.XType;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.system.XConfig;
import org.junit.jupiter.api.Test;

/** The classes the build adds, joined as the library joins them. */
class BuildTest {

    static final class Color extends XType {
        static final int RED = 1;
        static final int BLUE = 2;

        Color() {
            super("NONE");
        }
    }

    @Test
    void joinsMissingClasses() {
        XObj obj = XObj.fromObject("{\"a\":1,\"b\":{\"c\":\"x\"}}");
        assertEquals("x", obj.getXObj("b").getStr("c"));
        assertEquals("{\"a\":1,\"b\":{\"c\":\"x\"}}", obj.toString());
        assertTrue(XObj.isEmpty(new XObj()));

        Color color = new Color();
        assertEquals("BLUE", color.getName(2));
        assertEquals(1, color.getId("red"));
        assertEquals("NONE", color.getName(9));

        // Read by X's start through XResource from the test xconfig/ folder.
        assertEquals("alpha", new XConfig("xtest_yaml").getStr("name"));
    }
}
