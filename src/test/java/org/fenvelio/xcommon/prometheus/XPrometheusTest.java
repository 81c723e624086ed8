package org.fenvelio.xcommon.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.fenvelio.xcommon.Port;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.junit.jupiter.api.Test;

class XPrometheusTest {

    static XConfig config(int port) {
        return new XConfig().setName("prometheus_test").put("host", "127.0.0.1:" + port);
    }

    @Test
    void runningCallCountsInEachSecond() {
        try (XPrometheus prometheus = new XPrometheus(config(Port.free()))) {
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

    @Test
    void portInUseLeavesNoScheduleRunning() throws IOException {
        X.log("prometheus port in use");
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            assertThrows(XError.class, () -> new XPrometheus(config(taken.getLocalPort())));
            X.sleep(300);
            List<String> started = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> !before.contains(thread) && thread.getName().startsWith("pool-"))
                    .map(Thread::getName).collect(Collectors.toList());
            assertEquals(List.of(), started);
        }
    }
}
