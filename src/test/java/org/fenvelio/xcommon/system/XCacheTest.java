/*
 * Tests XCache, which is built from an XConfig and takes a loader on each get. The loader runs
 * once per key unless a reload is forced. Nulls are remembered only when both negative settings
 * are given. Config keys are validated. Gauges are published when Prometheus is on.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class XCacheTest {

    /**
     * size and sec_expire together form the minimum valid config: without sec_expire the
     * constructor throws.
     */
    static XConfig config() {
        return new XConfig().setName("xcache_test").put("size", 10).put("sec_expire", 60);
    }

    @Test
    void loadsOnceReloadsOnForceAndRemembersNulls() {
        List<String> loads = new ArrayList<>();
        // Both negative settings are given, so null results are cached too.
        try (XCache<String, String> cache = new XCache<>(config().put("size_negative", 10).put("sec_expire_negative", 60))) {
            // Each loader records its call, so "v" plus the count shows which load produced the
            // value.
            assertEquals("v1", cache.get("k", () -> { loads.add("k"); return "v" + loads.size(); }));
            assertEquals("v1", cache.get("k", () -> { loads.add("k"); return "v" + loads.size(); }));
            assertEquals(List.of("k"), loads);
            // The trailing true forces the loader to run again, giving "v2". The next plain get
            // keeps "v2" and ignores "other".
            assertEquals("v2", cache.get("k", () -> { loads.add("k"); return "v" + loads.size(); }, true));
            assertEquals("v2", cache.get("k", () -> "other"));

            assertNull(cache.get("none", () -> { loads.add("none"); return null; }));
            // The cached null answers this get, so "late" is never loaded and "none" is recorded
            // only once.
            assertNull(cache.get("none", () -> { loads.add("none"); return "late"; }));
            assertEquals(List.of("k", "k", "none"), loads);
            // total counts the one real value and totalNegative the one cached null.
            assertEquals(1, cache.total());
            assertEquals(1, cache.totalNegative());
        }
        try (XCache<String, String> plain = new XCache<>(config())) {
            // Without the negative settings a null is not kept, so the next get loads "late".
            assertNull(plain.get("none", () -> null));
            assertEquals("late", plain.get("none", () -> "late"));
            // A forced reload that gives null drops the old value.
            assertNull(plain.get("none", () -> null, true));
            assertEquals("again", plain.get("none", () -> "again"));
        }
    }

    @Test
    void negativeSettingsGoTogetherAndKeysAreChecked() {
        // Either negative setting alone throws. An unknown key such as ttl, a missing sec_expire
        // and an unknown config name also throw.
        assertThrows(XError.class, () -> new XCache<>(config().put("size_negative", 10)));
        assertThrows(XError.class, () -> new XCache<>(config().put("sec_expire_negative", 10)));
        assertThrows(XError.class, () -> new XCache<>(config().put("ttl", 10)));
        assertThrows(XError.class, () -> new XCache<>(new XConfig().setName("xcache_test").put("size", 10)));
        assertThrows(XError.class, () -> new XCache<>("none"));
    }

    @Test
    void gaugesWithPrometheus() {
        try (LivePrometheus live = new LivePrometheus();
                XCache<String, String> cache = new XCache<>(config().put("is_prometheus", true).put("is_test", true))) {
            cache.get("a", () -> "1");
            cache.get("a", () -> "1");
            // metricSize reports the configured capacity of 10, not the entry count.
            assertEquals(10, cache.metricSize.get());
            // The sleep gives the total gauges time to catch up before they are read.
            X.sleep(300);
            assertEquals(1, cache.metricTotal.get());
            assertEquals(1, cache.metricTotalMax.get());
        }
    }
}
