/*
 * Tests that the per-second peak of running calls stays right across repeated snapshots. With the
 * background schedule closed, the test takes second and minute snapshots by hand while one code
 * block is open and checks that the peak reads 1 each time.
 */
package org.fenvelio.xcommon.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fenvelio.xcommon.Port;
import org.fenvelio.xcommon.system.XConfig;
import org.junit.jupiter.api.Test;

class XPrometheusTest {

    @Test
    void runningCallCountsInEachSecond() {
        try (XPrometheus prometheus = new XPrometheus(new XConfig().setName("prometheus_test").put("host", "127.0.0.1:" + Port.free()))) {
            // Closing the schedule stops automatic snapshots, so only the loop below takes them.
            prometheus.schedule.close();
            try (XPrometheus.Code code = prometheus.code("work")) {
                XPrometheus.Snapshot snapshot = prometheus.mapSnapshot.get("work");
                for (int i = 0; i < 2; i++) {
                    snapshot.snapshotSec();
                    snapshot.snapshotMin();
                    assertEquals(1, snapshot.cpsRunMax.get());
                }
            }
        }
    }
}
