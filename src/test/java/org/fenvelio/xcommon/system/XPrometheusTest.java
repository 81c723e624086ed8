package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fenvelio.xcommon.Port;
import org.junit.jupiter.api.Test;

class XPrometheusTest {

    static XPrometheus start() {
        return new XPrometheus(new XConfig().setName("xprometheus_test")
                .put("host", "127.0.0.1:" + Port.free()).put("is_test", true));
    }

    @Test
    void callsPerSecondDivideByElapsedSeconds() {
        try (XPrometheus prometheus = start()) {
            prometheus.schedule.close();
            for (int i = 0; i < 10; i++) {
                try (XPrometheus.Code code = prometheus.code("rate")) {
                }
            }
            XPrometheus.Snapshot snapshot = prometheus.mapSnapshot.get("xcode_rate");
            snapshot.nsStartSec = System.nanoTime() - 2 * XTime.NS_SEC;
            snapshot.snapshotSec();
            snapshot.snapshotMin();
            assertEquals(5, snapshot.metricCpsInMax.get(), 0.1);
        }
    }
}
