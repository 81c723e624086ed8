/*
 * Tests a bounded blocking queue and its configured, metered form. offer reports a full queue by
 * returning false while add throws, and take waits for data, with the counted form waiting until
 * that many items arrive. The config constructor reads the capacity from size, publishes size,
 * alert level, current total and peak total as gauges, and refuses both a section without size and
 * one named plain jobs.
 */
package org.fenvelio.xcommon.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.fenvelio.xcommon.system.LivePrometheus;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XQueueTest {

    @Test
    void boundedQueue() {
        XQueue<String> queue = new XQueue<>(2);
        assertTrue(queue.isEmpty());
        assertTrue(queue.offer("a"));
        queue.put("b");
        assertTrue(queue.isFull());
        assertFalse(queue.offer("c"));
        // add on a full queue throws IllegalStateException, following the java.util.Queue
        // contract.
        assertThrows(IllegalStateException.class, () -> queue.add("c"));
        assertTrue(queue.contain("b"));
        assertTrue(queue.remove("b"));
        assertEquals(1, queue.size());
        assertEquals("a", queue.take());
        // poll on an empty queue returns null instead of waiting.
        assertNull(queue.poll());
        XAsync.run(() -> {
            X.sleep(50);
            queue.add("x");
            queue.add("y");
        });
        // take(2) blocks until the background task has added both items, and keeps their order.
        assertEquals(List.of("x", "y"), queue.take(2));
    }

    @Test
    void fromSectionWithGauges() {
        try (LivePrometheus live = new LivePrometheus();
                XQueue<Integer> queue = new XQueue<>(new XConfig().setName("xqueue_jobs")
                        .put("size", 3).put("is_prometheus", true).put("is_test", true).put("total_max_alert", 2))) {
            queue.add(1);
            queue.add(2);
            // Configured values are visible at once: size 3 and alert level 2.
            assertEquals(3, queue.metricSize.get());
            assertEquals(2, queue.metricTotalMaxAlert.get());
            // The test waits before checking total and peak, which it does not read right after
            // the adds.
            X.sleep(250);
            assertEquals(2, queue.metricTotal.get());
            assertEquals(2, queue.metricTotalMax.get());
        }
        // capacity is not the key read for the size, so this section fails.
        assertThrows(XError.class, () -> new XQueue<>(new XConfig().setName("xqueue_jobs").put("capacity", 3)));
        assertThrows(XError.class, () -> new XQueue<>(new XConfig().setName("jobs").put("size", 3)));
    }
}
