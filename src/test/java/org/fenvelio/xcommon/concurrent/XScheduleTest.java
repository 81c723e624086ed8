/*
 * Tests a scheduler and a thread pool, each built directly or from a named config section.
 * XSchedule runs tasks at a fixed rate, with a fixed delay between the end of one run and the
 * start of the next, or in daily and hourly variants; the returned Future stops further runs.
 * XThread runs submitted tasks on a fixed number of threads with a bounded queue and rejects work
 * once both are busy, and its Future returns the task's result or rethrows its failure. The config
 * forms take thread and queue sizes from the section and can publish gauges.
 */
package org.fenvelio.xcommon.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvelio.xcommon.system.LivePrometheus;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XScheduleTest {

    @Test
    void rateRunsUntilCancelAndDelayWaitsBetweenRuns() {
        try (XSchedule schedule = new XSchedule(2)) {
            AtomicInteger count = new AtomicInteger();
            // A 20 ms period over 150 ms leaves room for about seven runs; only three are
            // required, which allows for scheduling delays.
            XSchedule.Future rate = schedule.rate(XSchedule.Param.builder().msPeriod(20).func(count::incrementAndGet).build());
            X.sleep(150);
            assertTrue(rate.cancel());
            assertTrue(rate.isCancel());
            assertTrue(rate.isDone());
            int stopped = count.get();
            assertTrue(stopped >= 3, "runs " + stopped);
            // After cancel no further run starts, so the count stays fixed over another 60 ms.
            X.sleep(60);
            assertEquals(stopped, count.get());

            List<Long> starts = new CopyOnWriteArrayList<>();
            // Each run sleeps 40 ms and the delay is 30 ms, so consecutive starts are at least 70
            // ms apart; the check below uses 65 ms as its bound.
            XSchedule.Future delay = schedule.delay(30, () -> {
                starts.add(System.nanoTime());
                X.sleep(40);
            });
            X.sleep(250);
            delay.cancel();
            assertTrue(starts.size() >= 2);
            assertTrue(starts.get(1) - starts.get(0) >= 65_000_000L, "gap " + (starts.get(1) - starts.get(0)));
            // cancel returns true for a pending daily or hourly task.
            assertTrue(schedule.day(23, 59, () -> {}).cancel());
            assertTrue(schedule.hour(59, () -> {}).cancel());
            // A Param without func is refused.
            assertThrows(XError.class, () -> schedule.rate(XSchedule.Param.builder().msPeriod(10).build()));
        }
    }

    @Test
    void scheduleFromSectionAndCloseStops() {
        // A section without num_thread is refused, as the last line shows.
        XSchedule schedule = new XSchedule(new XConfig().setName("xschedule_jobs").put("num_thread", 1).put("is_test", true));
        assertEquals("xschedule_jobs", schedule.getName());
        schedule.rate(10, () -> {});
        // The rate task waits in the scheduler's queue between runs, so sizeQueue counts one.
        assertEquals(1, schedule.sizeQueue());
        schedule.close();
        // After close the scheduler rejects new work with the executor's own exception rather than
        // XError.
        assertThrows(RejectedExecutionException.class, () -> schedule.delay(10, () -> {}));
        assertThrows(XError.class, () -> new XSchedule(new XConfig().setName("xschedule_jobs")));
    }

    @Test
    void threadPoolResultsAndFullQueue() {
        // One thread and a queue of one: the first task runs, the second waits, and a third finds
        // no room.
        XThread thread = new XThread(1, 1);
        XThread.Future first = thread.submit(() -> {
            X.sleep(100);
            return "done";
        });
        XThread.Future queued = thread.submit(() -> X.sleep(1));
        assertThrows(RejectedExecutionException.class, () -> thread.submit(() -> {}));
        assertEquals("done", first.get());
        // A runnable task gives null.
        assertNull(queued.get());
        XThread.Future failing = thread.submit(() -> {
            throw XError.init("bad");
        });
        // A throw in the task comes back from get as XError.
        assertThrows(XError.class, failing::get);
        thread.close();
        assertTrue(queued.isDone());
        // queued was already awaited by get above, so it reports done and not cancelled.
        assertFalse(queued.isCancel());
    }

    @Test
    void threadFromSectionWithGauges() {
        try (LivePrometheus live = new LivePrometheus();
                XThread thread = new XThread(new XConfig().setName("xthread_jobs").put("num_thread", 1)
                        .put("size_queue", 4).put("is_prometheus", true).put("is_test", true))) {
            thread.submit(() -> X.sleep(400));
            thread.submit(() -> {});
            thread.submit(() -> {});
            // size_queue is exposed at once as the queue size gauge.
            assertEquals(4, thread.metricSizeQueue.get());
            X.sleep(250);
            // The first task holds the only thread for 400 ms, so the other two wait in the queue
            // and the peak gauge reads 2 after the wait.
            assertEquals(2, thread.metricTotalQueueMax.get());
        }
    }
}
