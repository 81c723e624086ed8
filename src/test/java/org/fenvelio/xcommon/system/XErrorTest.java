/*
 * Checks that XTrace locates the calling frame, and that XError builds messages, wraps causes,
 * validates classes, membership, null fields and prefixes, and renders stack text. XTrace is
 * tested through a helper one frame deep, so the depth argument is verified directly.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.fenvelio.xcommon.entity.XObj;
import org.junit.jupiter.api.Test;

class XErrorTest {

    /**
     * Its name is null and its age is set, so it exercises both the failing and the passing branch
     * of checkFieldNull.
     */
    static final class Form {
        String name;
        Integer age = 3;
    }

    @Test
    void traceNamesTheCaller() {
        // Depth 0 describes the frame that builds the trace, here this test method.
        XTrace trace = new XTrace(0);
        assertEquals("XErrorTest.java", trace.file());
        assertEquals("traceNamesTheCaller", trace.method());
        assertEquals(XErrorTest.class, trace.cls());
        assertEquals("XErrorTest.java:" + trace.line(), trace.toString());
        // Depth 1 skips caller() and reports its call site in this test, five source lines after
        // the XTrace(0) statement. Moving either statement changes that offset.
        assertEquals(trace.line() + 5, caller().line());
    }

    static XTrace caller() {
        return new XTrace(1);
    }

    @Test
    void errorChecksAndMessages() {
        assertEquals("boom", XError.init("boom").getMessage());
        IllegalStateException cause = new IllegalStateException("x");
        assertEquals(cause, XError.init(cause).getCause());
        // The message lists the class name of each argument, in order.
        assertEquals("Class invalid java.lang.Integer, java.lang.String", XError.createClassInvalid(1, "s").getMessage());
        // The value is returned when it is an instance of any listed class; Integer passes as a
        // Number.
        assertEquals(1, XError.checkClassInvalid(1, String.class, Number.class));
        assertThrows(XError.class, () -> XError.checkClassInvalid(1, String.class));
        assertEquals("b", XError.checkNotIn("b", "a", "b"));
        assertEquals("'c' not in '[a, b]'", assertThrows(XError.class, () -> XError.checkNotIn("c", "a", "b")).getMessage());
        // On a fresh Form, name is null and is reported. For an XObj, an absent key such as "k"
        // counts as null.
        assertEquals("'name' null", assertThrows(XError.class, () -> XError.checkFieldNull(new Form(), "name", "age")).getMessage());
        assertEquals("'k' null", assertThrows(XError.class, () -> XError.checkFieldNull(new XObj().put("j", 1), "j", "k")).getMessage());
        XError.checkFieldNull(new Form(), "age");
        assertEquals("xa", XError.checkPrefix("xa", "x"));
        assertEquals("'ya' not prefix 'x'", assertThrows(XError.class, () -> XError.checkPrefix("ya", "x")).getMessage());
        // A wrapped cause appears on its own "Caused by:" line of the stack text.
        assertTrue(XError.getStack(cause).startsWith("java.lang.IllegalStateException: x\n\tat "));
        assertTrue(List.of(XError.getStack(XError.init(cause)).split("\n")).contains("Caused by: java.lang.IllegalStateException: x"));
    }
}
