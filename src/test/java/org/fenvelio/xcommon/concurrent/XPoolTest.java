/*
 * Tests a fixed-capacity pool whose taken items return to it on close, and XMag, a pool that fills
 * itself from a supplier. Items come out in offer order, total counts what is still in the pool,
 * and unload removes data for good. XMag starts full, and reload hands back its current contents
 * while refilling from the supplier.
 */
package org.fenvelio.xcommon.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class XPoolTest {

    @Test
    void closingAnItemGivesItBack() {
        XPool<String> pool = new XPool<>(2);
        assertTrue(pool.offer("a"));
        assertTrue(pool.offer("b"));
        // Capacity is 2, so a third offer is refused.
        assertFalse(pool.offer("c"));
        try (XPool<String>.Item item = pool.take()) {
            assertEquals("a", item.getData());
            assertEquals(1, pool.total());
        }
        // Leaving the try block closed the item, which put a back, so the pool is full again.
        assertTrue(pool.isFull());
        List<XPool<String>.Item> items = pool.take(2);
        assertTrue(pool.isEmpty());
        items.forEach(XPool.Item::close);
        // The items taken by take(2) were closed and are back, so unload finds both.
        assertEquals(Set.of("a", "b"), new HashSet<>(pool.unload(2)));
        assertTrue(pool.isEmpty());
    }

    @Test
    void magFillsItselfAndReloads() {
        AtomicInteger count = new AtomicInteger();
        // The supplier counts up, so filling the two slots yields 1 and 2.
        XMag<Integer> mag = new XMag<>(2, count::incrementAndGet);
        assertTrue(mag.isFull());
        try (XPool<Integer>.Item item = mag.take()) {
            assertEquals(1, item.getData());
            assertEquals(1, mag.total());
        }
        // reload returns the old contents 1 and 2 and refills from the supplier, so the next
        // take(2) sees 3 and 4.
        assertEquals(Set.of(1, 2), new HashSet<>(mag.reload()));
        assertEquals(2, mag.total());
        List<XPool<Integer>.Item> items = mag.take(2);
        assertEquals(Set.of(3, 4), Set.of(items.get(0).getData(), items.get(1).getData()));
    }
}
