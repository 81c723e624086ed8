/*
 * Tests XCi, which lays a script template into a temporary directory and runs it as a process. The
 * tests check that pid, ram and disk readings exist only while the process runs, that closing the
 * process clears them, and that rmlog removes the log directory. They also check the Prometheus
 * alert gauges, and that a failing action or an unknown key throws XError.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.fenvelio.xcommon.file.XFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XCiTest {

    /**
     * Test mode with the ci.sh template laid down. check throws if that action failed.
     */
    static XCi laid(Path dir) {
        XCi ci = new XCi(XCi.Param.builder().dir(dir.toString()).isTest(true).build());
        ci.template("ci.sh").check();
        return ci;
    }

    @Test
    void processStartsTheAppAndClosingKillsIt(@TempDir Path dir) {
        try (XCi ci = laid(dir)) {
            // Before any process starts there is no pid or ram reading.
            assertNull(ci.pid());
            assertNull(ci.ram());
            try (XCi.Process process = ci.process()) {
                assertNotNull(ci.pid());
                assertTrue(ci.ram() > 0);
                assertTrue(ci.disk() > 0);
            }
            // Closing the Process kills the app, so pid is null again.
            assertNull(ci.pid());
            ci.rmlog().check();
            assertFalse(XFile.exist(dir + "/log"));
        }
    }

    @Test
    void prometheusAlertPublishesThresholdsThenReadings(@TempDir Path dir) {
        try (LivePrometheus live = new LivePrometheus(); XCi ci = laid(dir); XCi.Process process = ci.process()) {
            // Only the ram threshold is set, so the cpu threshold gauge reads 0.
            ci.prometheusAlert(new XConfig().setName("xci_test").put("ram_max_alert", 1000));
            assertEquals(1000, ci.metricRamMaxAlert.get());
            assertEquals(0, ci.metricCpuMaxAlert.get());
            // The wait lets the live readings be published before they are checked.
            X.sleep(4000);
            assertTrue(ci.metricRam.get() > 0);
            assertTrue(ci.metricRamMax.get() > 0);
        }
        // An unknown alert key such as cpu throws XError.
        assertThrows(XError.class, () -> new XCi(dir.toString())
                .prometheusAlert(new XConfig().setName("xci_test").put("cpu", 1)));
    }

    @Test
    void failingActionThrowsFromCheck(@TempDir Path dir) {
        try (XCi ci = laid(dir)) {
            // getLong rejects a key it does not know.
            assertThrows(XError.class, () -> ci.getLong("unknown"));
            assertThrows(XError.class, () -> ci.template("none").check());
        }
    }

    @Test
    void ipListsThisMachinesAddresses() {
        assertTrue(XIp.get().contains("127.0.0.1"));
    }
}
