/*
 * Serves gauges over a Prometheus HTTP endpoint and derives timing and throughput statistics for
 * named code blocks. Each Code wraps one run of a block: it registers the start in a Snapshot
 * shared by every Code of that name and, on close, reports the elapsed nanoseconds. Tasks on the
 * XSchedule fold those counters into per-second peaks and per-minute gauge values. Snapshot
 * publishes through a Profile, which attaches labelled children to Gauges shared by metric name in
 * one CollectorRegistry. With is_dummy set, init stops after reading the config and the nested
 * classes return early, so nothing is registered or served.
 */
package org.fenvelio.xcommon.system;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.HTTPServer;
import io.prometheus.client.hotspot.DefaultExports;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.NonNull;
import lombok.val;

import org.fenvelio.xcommon.concurrent.XLock;
import org.fenvelio.xcommon.concurrent.XSchedule;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;

public final class XPrometheus implements AutoCloseable {

    //#--------------------------------------------------
    //# Attribute
    //#--------------------------------------------------
    static final String nameLabel = "name";

    /**
     * When true, the maps, locks, schedule, registry and server stay null, so every method that
     * would touch them checks this first.
     */
    Boolean isDummy;
    String name;
    String host;
    Boolean isTest;

    /**
     * One Snapshot per code name, shared by all Code instances with that name.
     */
    Map<String, Snapshot> mapSnapshot;
    /**
     * Keyed by profile type plus metric name, so profiles with the same type share one registered
     * gauge and differ only by label.
     */
    Map<String, Gauge> mapGauge;
    /**
     * Names of profiles still open; adding an existing name makes the Profile constructor throw.
     */
    Set<String> setNameProfile;
    /**
     * Lock objects fetched by key from these guard the double-checked creation of snapshots and
     * gauges.
     */
    XLock lockSnapshot;
    XLock lockGauge;
    XSchedule schedule;
    CollectorRegistry registry;
    HTTPServer server;

    //#--------------------------------------------------
    //# Method
    //#--------------------------------------------------

    void init(@NonNull XConfig config) {
        try {
            name = config.checkNamePrefix("xprometheus_");
            config.checkKeyValid("host", "is_test", "is_dummy");
            host = config.getStr("host");
            isTest = config.getBool("is_test", false);
            isDummy = config.getBool("is_dummy", false);
            if (isDummy)
                return;

            mapSnapshot = new ConcurrentHashMap<>();
            mapGauge = new ConcurrentHashMap<>();
            setNameProfile = XSeq.newConcurrentHashSet();
            lockSnapshot = new XLock();
            lockGauge = new XLock();
            schedule = new XSchedule();
            registry = new CollectorRegistry();
            // values() of a ConcurrentHashMap is a live view, so snapshots created after these
            // tasks are scheduled are still visited.
            val setSnapshot = mapSnapshot.values();
            schedule.delay(1 * XTime.MS_SEC, () -> setSnapshot.forEach(Snapshot::snapshotSec));
            var msMin = XTime.MS_MIN;
            // Test mode shortens the minute roll-up to three seconds so results show up quickly.
            if (isTest)
                msMin = 3 * XTime.MS_SEC;
            schedule.delay(msMin, () -> setSnapshot.forEach(Snapshot::snapshotMin));
            // The JVM collectors go into the registry the server below exports.
            DefaultExports.register(registry);
            // host must have the form ip:port; without a colon, arrPartHost[1] throws
            // ArrayIndexOutOfBoundsException instead of the wrapped XError.
            val arrPartHost = host.split(":");
            val ip = arrPartHost[0];
            val port = XClas.toInt(arrPartHost[1]);
            X.log(name + " starting at " + host);
            server = new HTTPServer(new InetSocketAddress(ip, port), registry);
            X.log(name + " started at " + host);
        } catch (final IOException e) {
            // No instance is returned to close, so the started schedule is closed here.
            schedule.close();
            throw XError.init(e);
        }
    }

    public XPrometheus(@NonNull XConfig config) {
        init(config);
    }

    public XPrometheus(@NonNull String name) {
        init(new XConfig("xprometheus_" + name));
    }

    public Profile profile(@NonNull String name) {
        return new Profile(name);
    }

    /**
     * Passes the name to the XConfig constructor, so thresholds are read through that config.
     */
    public Code codeAlert(@NonNull String name) {
        return new Code(new XConfig("xcode_" + name));
    }

    public Code codeAlert(@NonNull XConfig config) {
        return new Code(config);
    }

    public Code code(@NonNull String name) {
        return new Code(new XConfig().setName("xcode_" + name));
    }

    /**
     * Names the block after the method reported by XTrace(1).
     */
    public Code code() {
        return new Code(new XConfig().setName("xcode_" + new XTrace(1).method()));
    }

    @Override
    public void close() {
        if (isDummy)
            return;
        // The schedule is closed before the snapshots and gauges its tasks update are released.
        schedule.close();
        mapSnapshot.values().forEach(e -> e.close());
        mapGauge.values().forEach(e -> e.close());
        server.stop();
    }

    public Boolean getIsDummy() {
        return isDummy;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    // . ----------------------------------------
    // . Code
    // . ----------------------------------------
    public class Code implements AutoCloseable {

        String name;
        /**
         * Alert thresholds default to 0 and are only published as gauges; nothing here compares
         * measurements against them.
         */
        Double cpsRunMaxAlert;
        Double secMaxAlert;

        Snapshot snapshot;

        /**
         * Start time for this one run; each Code times a single run and must be closed once so the
         * Snapshot's open-run count returns to zero.
         */
        long nsStart;

        Code(@NonNull XConfig config) {
            name = config.checkNamePrefix("xcode_");
            config.checkKeyValid("sec_max_alert", "cps_run_max_alert");
            cpsRunMaxAlert = config.getDouble("cps_run_max_alert", 0D);
            secMaxAlert = config.getDouble("sec_max_alert", 0D);

            // Dummy mode returns after reading the thresholds, so the getters still work but no
            // Snapshot is touched.
            if (isDummy)
                return;

            // Captures the caller's location; the first Code for a name stores it in the Snapshot
            // as its defining site.
            val traceCode = new XTrace(2);

            // Double-checked creation: the unlocked check skips locking in the common case, and
            // the locked re-check stops two threads from each building a Snapshot, whose Profile
            // would throw on the duplicate name.
            if (!mapSnapshot.containsKey(name))
                synchronized (lockSnapshot.get(name)) {
                    if (!mapSnapshot.containsKey(name))
                        mapSnapshot.put(name, new Snapshot(name, cpsRunMaxAlert, secMaxAlert, traceCode));
                }

            val locationCode = traceCode.cls() + ":" + traceCode.line();
            snapshot = mapSnapshot.get(name);
            val traceSnapshot = snapshot.trace;
            val locationSnapshot = traceSnapshot.cls() + ":" + traceSnapshot.line();
            // A name may be used from only one class and line; a second site with the same name
            // fails here.
            if (!locationCode.toString().equals(locationSnapshot))
                throw XError.init(String.format("Code '%s' has already defined at %s", name, locationSnapshot));

            // The run is counted as entered and open before timing begins.
            snapshot.add();
            nsStart = System.nanoTime();
        }

        @Override
        public void close() {
            if (isDummy)
                return;
            val nsEnd = System.nanoTime();
            snapshot.pop(nsEnd - nsStart);
        }

        public String getName() {
            return name;
        }

        public Double getCpsRunMaxAlert() {
            return cpsRunMaxAlert;
        }

        public Double getSecMaxAlert() {
            return secMaxAlert;
        }
    }

    // . ----------------------------------------
    // . Snapshot
    // . ----------------------------------------
    class Snapshot implements AutoCloseable {

        String name;
        Double cpsRunMaxAlert;
        Double secMaxAlert;
        XTrace trace;
        Profile profile;

        Long nsStartSec;
        Long nsStartMin;

        Long count;
        Long ns;
        Gauge.Metric metricSecMean;
        Gauge.Metric metricCpsMean;

        /**
         * Longest single run seen since the last minute roll-up.
         */
        LongAccumulator nsMax;
        Gauge.Metric secMax;

        /**
         * Entries in the current second; each snapshotSec moves them into countInSum for the
         * minute mean.
         */
        LongAccumulator countInSec;
        LongAccumulator countInSum;
        Gauge.Metric metricCpsInMean;
        DoubleAccumulator countInMax;
        Gauge.Metric metricCpsInMax;

        /**
         * Runs currently open: incremented by add and decremented by pop.
         */
        AtomicLong countRunSec;
        DoubleAccumulator countRunMax;
        Gauge.Metric metricCpsRunMax;

        Gauge.Metric metricSecMaxAlert;
        Gauge.Metric metricCpsRunMaxAlert;

        Snapshot(@NonNull String name, @NonNull Double cpsRunMaxAlert, @NonNull Double secMaxAlert,
                @NonNull XTrace trace) {

            this.name = name;
            this.cpsRunMaxAlert = cpsRunMaxAlert;
            this.secMaxAlert = secMaxAlert;
            this.trace = trace;
            // The Snapshot owns a Profile named after the code, so its gauges carry the code's
            // suffix as their label.
            profile = profile(name);

            nsStartSec = System.nanoTime();
            nsStartMin = System.nanoTime();

            ns = 0L;
            count = 0L;
            metricSecMean = profile.register("sec_mean");
            metricCpsMean = profile.register("cps_mean");

            nsMax = new LongAccumulator(Long::max, 0L);
            secMax = profile.register("sec_max");

            countInSec = new LongAccumulator(Long::sum, 0L);
            countInSum = new LongAccumulator(Long::sum, 0L);
            metricCpsInMean = profile.register("cps_in_mean");
            countInMax = new DoubleAccumulator(Double::max, 0D);
            metricCpsInMax = profile.register("cps_in_max");

            countRunSec = new AtomicLong(0);
            countRunMax = new DoubleAccumulator(Double::max, 0D);
            metricCpsRunMax = profile.register("cps_run_max");

            metricSecMaxAlert = profile.register("sec_max_alert");
            metricCpsRunMaxAlert = profile.register("cps_run_max_alert");
            // Threshold gauges are set once here and never updated afterwards.
            metricCpsRunMaxAlert.set(cpsRunMaxAlert);
            metricSecMaxAlert.set(secMaxAlert);
        }

        void add() {
            countInSec.accumulate(1);
            countRunSec.incrementAndGet();
        }

        void pop(@NonNull Long ns) {
            nsMax.accumulate(ns);
            countRunSec.decrementAndGet();
            // ns and count are plain fields updated together, so they share the metricCpsMean
            // monitor with snapshotMin to keep the pair consistent.
            synchronized (metricCpsMean) {
                this.ns += ns;
                count++;
            }
        }

        void snapshotSec() {
            final var nsEnd = System.nanoTime();
            final var nsDelta = nsEnd - nsStartSec;
            // Uses the actual elapsed time rather than assuming exactly one second; e.g. 50
            // entries over 1.25 s accumulate 40 into countInMax.
            final var secDelta = nsDelta / XTime.NS_SEC.doubleValue();
            final var cIn = countInSec.getThenReset();
            countInSum.accumulate(cIn);
            countInMax.accumulate(cIn / secDelta);
            // Divides the number of currently open runs by the interval length, e.g. 8 open runs
            // after 2 s add 4 to the running maximum.
            countRunMax.accumulate(countRunSec.get() / secDelta);
            nsStartSec = System.nanoTime();
        }

        void snapshotMin() {
            synchronized (metricCpsMean) {
                // With no completed runs the means are published as 0, which avoids dividing by
                // zero.
                if (count == 0) {
                    metricSecMean.set(0);
                    metricCpsMean.set(0);
                } else {
                    // Mean run time is total nanoseconds over count, converted by NS_SEC; e.g. six
                    // runs totalling 3 s give sec_mean 0.5 and cps_mean 2.
                    final var sMean = ns.doubleValue() / count / XTime.NS_SEC.longValue();
                    metricSecMean.set(sMean);
                    metricCpsMean.set(1D / sMean);
                    ns = 0L;
                    count = 0L;
                }
            }

            // Publishes and resets the longest run, converted to seconds.
            secMax.set(nsMax.getThenReset() / XTime.NS_SEC.doubleValue());

            final var nsEnd = System.nanoTime();
            // Rate of entries over the elapsed minute; entries since the last snapshotSec are
            // still in countInSec and count toward the next minute.
            metricCpsInMean.set(countInSum.getThenReset() * XTime.NS_SEC.doubleValue() / (nsEnd - nsStartMin));
            metricCpsInMax.set(countInMax.getThenReset());
            metricCpsRunMax.set(countRunMax.getThenReset());
            nsStartMin = System.nanoTime();

            // In test mode the values are printed through Metric.toString.
            if (isTest) {
                X.console();
                X.console(metricSecMean);
                X.console(metricCpsMean);
                X.console(secMax);
                X.console(metricCpsInMean);
                X.console(metricCpsInMax);
                X.console(metricCpsRunMax);
            }
        }

        @Override
        public void close() {
            profile.close();
        }

        public String getName() {
            return name;
        }

        public Double getCpsRunMaxAlert() {
            return cpsRunMaxAlert;
        }

        public Double getSecMaxAlert() {
            return secMaxAlert;
        }
    }

    // . ----------------------------------------
    // . Profile
    // . ----------------------------------------
    public class Profile implements AutoCloseable {

        String name;
        String type;
        String label;

        Queue<Gauge.Metric> lsMetric;

        Profile(@NonNull String name) {
            this.name = name;
            // Splits at the first underscore, e.g. xcode_foo gives type xcode and label foo; a
            // name without an underscore throws ArrayIndexOutOfBoundsException.
            val typeName = name.split("_", 2);
            type = typeName[0];
            label = typeName[1];

            if (isDummy)
                return;

            if (!setNameProfile.add(name))
                throw XError.init(String.format("Profile '%s' already created", name));

            // Remembers each metric created here so close can remove exactly these labelled
            // children.
            lsMetric = new LinkedBlockingQueue<>();
        }

        /**
         * Gauges are named type_metric, e.g. xcode_sec_mean, with this profile's label as the name
         * label value.
         */
        public Gauge.Metric register(@NonNull String name) {
            Gauge gauge = null;
            val nameGauge = type + "_" + name;
            // In dummy mode each call makes a fresh unregistered Gauge instead of sharing one.
            if (isDummy)
                gauge = new Gauge(nameGauge);
            else {
                // Creation is double-checked because registering the same gauge name twice in the
                // registry would fail.
                if (!mapGauge.containsKey(nameGauge)) {
                    synchronized (lockGauge.get(nameGauge)) {
                        if (!mapGauge.containsKey(nameGauge))
                            mapGauge.put(nameGauge, new Gauge(nameGauge));
                    }
                }
                gauge = mapGauge.get(nameGauge);
            }

            var metric = gauge.metric(label);
            if (isDummy)
                return metric;

            lsMetric.add(metric);
            return metric;
        }

        @Override
        public void close() {
            if (isDummy)
                return;
            setNameProfile.remove(name);
            // Only the label children are removed; the shared Gauges remain in mapGauge and the
            // registry for other profiles.
            lsMetric.forEach(g -> g.close());
        }

        public String getName() {
            return name;
        }
    }

    // . ----------------------------------------
    // . Gauge
    // . ----------------------------------------
    public class Gauge implements AutoCloseable {

        String name;
        io.prometheus.client.Gauge gauge;

        Gauge(@NonNull String name) {
            this.name = name;

            if (isDummy)
                return;

            // Each gauge carries the single label nameLabel, and is registered in this instance's
            // registry, not the default one.
            gauge = io.prometheus.client.Gauge.build().name(name).labelNames(nameLabel).help(" ").register(registry);
        }

        Metric metric(@NonNull String name) {
            return new Metric(name, this);
        }

        @Override
        public void close() {
            if (isDummy)
                return;
            // Unregistering drops the whole gauge, including children belonging to every profile
            // that shares it.
            registry.unregister(gauge);
        }

        public String getName() {
            return name;
        }

        // . ----------------------------------------
        // . Metric
        // . ----------------------------------------
        public class Metric implements AutoCloseable {

            String name;
            Gauge gauge;

            io.prometheus.client.Gauge.Child child;

            Metric(@NonNull String name, @NonNull Gauge gauge) {
                this.name = name;
                this.gauge = gauge;

                if (isDummy)
                    return;

                // Gets or creates the child for this label value, so metrics with the same gauge
                // and label share one value.
                child = gauge.gauge.labels(name);
            }

            public Metric set(@NonNull Number value) {
                if (isDummy)
                    return this;

                child.set(value.doubleValue());
                return this;
            }

            public double get() {
                // Dummy metrics hold no value and always read as 0.
                if (isDummy)
                    return 0D;
                return child.get();
            }

            @Override
            public void close() {
                if (isDummy)
                    return;

                // Removes only this label's child from the shared gauge.
                gauge.gauge.remove(name);
            }

            @Override
            public String toString() {
                return String.valueOf(get());
            }

            public String getName() {
                return name;
            }

            public Gauge getGauge() {
                return gauge;
            }
        }
    }
}
