/*
 * Runs XPrometheus with an HTTP server on a free local port and reads its /metrics text through
 * XRest to check gauge profiles and timed code blocks. A dummy configuration gives a server-less
 * instance whose metrics read zero. The calls-per-second test stops the background schedule and
 * calls the snapshot methods by hand with a backdated start time, so the rate numbers do not
 * depend on timing.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvelio.xcommon.Port;
import org.fenvelio.xcommon.rest.XRest;
import org.junit.jupiter.api.Test;

class XPrometheusTest {

    static XPrometheus start() {
        return new XPrometheus(new XConfig().setName("xprometheus_test")
                .put("host", "127.0.0.1:" + Port.free()).put("is_test", true));
    }

    /** The value of a metric line of /metrics, or -1 when it is absent. */
    static double scrape(XPrometheus prometheus, String metric) {
        try (XRest rest = new XRest(new XConfig().setName("xrest_metrics").put("host", "http://" + prometheus.getHost()))) {
            // (?m) lets ^ and $ match at each line, and quote keeps the braces and quotes of the
            // metric literal. The line xjob_size{name="queue",} 7.0 yields 7.0.
            Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(metric) + " (\\S+)$").matcher(rest.get("/metrics").getBody());
            return matcher.find() ? Double.parseDouble(matcher.group(1)) : -1;
        }
    }

    /**
     * Every "work" block goes through this one helper, so all of them open from the same source
     * place; the test expects an open of that name from any other place to throw.
     */
    static XPrometheus.Code code(XPrometheus prometheus) {
        return prometheus.code("work");
    }

    @Test
    void servesGaugesAndCodeTimings() {
        try (XPrometheus prometheus = start()) {
            // The profile name "xjob_queue" becomes the metric prefix xjob and the label
            // name="queue", so register("size") shows as xjob_size{name="queue",}.
            XPrometheus.Profile profile = prometheus.profile("xjob_queue");
            profile.register("size").set(7);
            assertEquals(7, scrape(prometheus, "xjob_size{name=\"queue\",}"));
            // A second profile with an open name throws, and close removes its metrics, so the
            // scrape falls back to -1.
            assertThrows(XError.class, () -> prometheus.profile("xjob_queue"));
            profile.close();
            assertEquals(-1, scrape(prometheus, "xjob_size{name=\"queue\",}"));

            for (int i = 0; i < 3; i++) {
                try (XPrometheus.Code code = code(prometheus)) {
                    // Each block lasts at least 20 ms, so the mean and the max in seconds must
                    // reach 0.02.
                    X.sleep(20);
                }
            }
            // The same name opened at another place throws.
            assertThrows(XError.class, () -> prometheus.code("work"));
            double secMean = -1;
            // The timings show up only after a background update, so the scrape is polled every
            // 100 ms, up to 50 times (about 5 s).
            for (int i = 0; i < 50 && secMean <= 0; i++) {
                X.sleep(100);
                secMean = scrape(prometheus, "xcode_sec_mean{name=\"work\",}");
            }
            assertTrue(secMean >= 0.02 && secMean < 1, "sec_mean " + secMean);
            assertTrue(scrape(prometheus, "xcode_sec_max{name=\"work\",}") >= 0.02);
        }
    }

    @Test
    void dummyAnswersWithoutServer() {
        // With is_dummy set and an empty host, no server starts, and a gauge set to 5 still reads
        // 0.
        XPrometheus dummy = new XPrometheus(new XConfig().setName("xprometheus_dummy").put("host", "").put("is_dummy", true));
        XPrometheus.Gauge.Metric metric = dummy.profile("xjob_a").register("size").set(5);
        assertEquals(0, metric.get());
        try (XPrometheus.Code code = dummy.code()) {
        }
        dummy.close();
        assertTrue(X.prometheus.getIsDummy());
        // An empty host without is_dummy throws, and so does a config that also carries a port
        // key.
        assertThrows(XError.class, () -> new XPrometheus(new XConfig().setName("prom").put("host", "")));
        assertThrows(XError.class, () -> new XPrometheus(new XConfig().setName("xprometheus_x").put("host", "").put("port", 1)));
    }

    @Test
    void callsPerSecondDivideByElapsedSeconds() {
        try (XPrometheus prometheus = start()) {
            // With the schedule closed, no background snapshot can race with the manual calls
            // below.
            prometheus.schedule.close();
            for (int i = 0; i < 10; i++) {
                try (XPrometheus.Code code = prometheus.code("rate")) {
                }
            }
            XPrometheus.Snapshot snapshot = prometheus.mapSnapshot.get("xcode_rate");
            // The start is backdated two seconds: 10 calls in 2 s gives 5 calls per second,
            // carried into the minute snapshot's max.
            snapshot.nsStartSec = System.nanoTime() - 2 * XTime.NS_SEC;
            snapshot.snapshotSec();
            snapshot.snapshotMin();
            assertEquals(5, snapshot.metricCpsInMax.get(), 0.1);
            assertFalse(prometheus.getIsDummy());

            // A call still running counts in each second it runs.
            try (XPrometheus.Code running = prometheus.code("running")) {
                XPrometheus.Snapshot run = prometheus.mapSnapshot.get("xcode_running");
                for (int i = 0; i < 2; i++) {
                    // Each pass backdates one second, and the open call counts as one call in that
                    // second every time.
                    run.nsStartSec = System.nanoTime() - XTime.NS_SEC;
                    run.snapshotSec();
                    run.snapshotMin();
                    assertEquals(1, run.metricCpsRunMax.get(), 0.1);
                }
            }
        }
    }
}
