/*
 * Tests round-robin selection with sleeping items, plus a keyed lock and background tasks.
 * XBalance hands out its items in turn; a sleeping item is skipped until it wakes after a delay,
 * and the last awake item cannot be put to sleep. XLock returns one lock object per key value.
 * XAsync runs a supplier or runnable on another thread, and get returns its result or rethrows its
 * failure as an XError.
 */
package org.fenvelio.xcommon.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XBalanceTest {

    @Test
    void roundRobinSleepAndWake() {
        try (XBalance<String> balance = new XBalance<>(List.of("a", "b", "c"))) {
            // Four gets over three items wrap back to the first.
            assertEquals(List.of("a", "b", "c", "a"), List.of(balance.get(), balance.get(), balance.get(), balance.get()));
            assertTrue(balance.sleep("b"));
            // Sleeping an item that already sleeps still returns true.
            assertTrue(balance.sleep("b"));
            assertTrue(balance.sleep("c"));
            // Only one item may stay awake.
            assertFalse(balance.sleep("a"));
            // With b and c asleep, every get returns a.
            assertEquals(List.of("a", "a"), List.of(balance.get(), balance.get()));
            // The 2.5 second wait lets both sleepers wake, so three gets then cover all three
            // items.
            X.sleep(2500);
            assertEquals(3, List.of(balance.get(), balance.get(), balance.get()).stream().distinct().count());
            // Sleeping an item that is not in the list throws.
            assertThrows(XError.class, () -> balance.sleep("z"));
        }
        try (XBalance<String> single = new XBalance<>("only")) {
            assertFalse(single.sleep("only"));
            assertEquals("only", single.get());
        }
        // Duplicate items are refused at construction.
        assertThrows(XError.class, () -> new XBalance<>("a", "a"));
    }

    @Test
    void lockAndAsync() {
        XLock lock = new XLock();
        // Equal keys share one lock even when the strings are different objects, so locking goes
        // by value.
        assertSame(lock.get("key"), lock.get(new String("key")));
        assertSame(lock.get(-7), lock.get(-7));
        XAsync.Future future = XAsync.run(() -> {
            X.sleep(50);
            return 42;
        });
        assertEquals(42, (Integer) future.get());
        assertFalse(future.isAlive());
        int[] ran = { 0 };
        // A runnable task gives null from get, after it has run exactly once.
        assertNull(XAsync.run(() -> { ran[0]++; }).get());
        assertEquals(1, ran[0]);
        // A throw on the thread is thrown by get.
        XSupplier<Integer> fail = () -> { throw new IllegalStateException("failed"); };
        assertThrows(XError.class, () -> XAsync.run(fail).get());
        // The same rethrow rule holds for the XAsync and XError in the async and error packages.
        assertThrows(org.fenvelio.xcommon.error.XError.class, () -> org.fenvelio.xcommon.async.XAsync.run(fail).get());
    }
}
