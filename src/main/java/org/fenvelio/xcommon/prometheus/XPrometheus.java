/*
 * Publishes timing and throughput metrics through a Prometheus HTTP endpoint backed by a private
 * registry. Each named block timed through Code gets one shared Snapshot, which registers a
 * Profile of five Gauges. Code counts entry and exit on its Snapshot. Jobs scheduled via
 * XSchedule.delay fold counters at the one-second step and publish gauge values at the minute
 * step. A dummy instance skips all setup, leaves other fields null, and makes every metric call a
 * no-op, which is why each method tests isDummy first. close stops the scheduler and the server.
 */
package org.fenvelio.xcommon.prometheus;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.HTTPServer;
import io.prometheus.client.hotspot.DefaultExports;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.function.XRunnable;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.lock.XLock;
import org.fenvelio.xcommon.concurrent.XSchedule;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.time.XTime;
import org.fenvelio.xcommon.trace.XTrace;
import org.fenvelio.xcommon.system.X;

public final class XPrometheus implements AutoCloseable {
    @Getter
    Boolean isDummy;

    @Getter
    String name;

    @Getter
    String host;
    /**
     * Shortens the minute step to three seconds and prints gauges to the console after each minute
     * step.
     */
    Boolean isTest;

    /**
     * One Snapshot per code name, shared by all threads timing that name.
     */
    Map<String, Snapshot> mapSnapshot;
    /**
     * Names of live profiles, guarded by synchronizing on the set itself since a HashSet is not
     * thread-safe.
     */
    Set<String> setNameProfile;

    XLock lock;

    XSchedule schedule;

    CollectorRegistry registry;
    HTTPServer server;

    void init(@NonNull XConfig config) {
        try {
            isDummy = config.getBool("isDummy", false);
            if (isDummy) return;
            name = config.getName();
            host = config.getStr("host");
            isTest = config.getBool("isTest", false);

            mapSnapshot = new ConcurrentHashMap<>();
            setNameProfile = new HashSet<>();
            lock = new XLock();
            schedule = new XSchedule();

            registry = new CollectorRegistry();

            // values() is a live view, so Snapshots created after scheduling are still visited by
            // both jobs.
            Collection<Snapshot> setSnapshot = mapSnapshot.values();
            schedule.delay(XTime.MS_SEC, () -> setSnapshot.forEach(Snapshot::snapshotSec));
            Long msMin = XTime.MS_MIN;
            if (isTest) msMin = 3 * XTime.MS_SEC;
            schedule.delay(msMin, () -> setSnapshot.forEach(Snapshot::snapshotMin));

            DefaultExports.register(registry);
            // host must be "ip:port". Without a colon, indexing the second part throws, and the
            // catch below does not handle it.
            String[] arrPartHost = host.split(":");
            String ip = arrPartHost[0];
            Integer port = XClas.toInt(arrPartHost[1]);
            X.log(name + " starting at " + host);
            server = new HTTPServer(new InetSocketAddress(ip, port), registry);
            X.log(name + " started at " + host);
        } catch (IOException e) {
            // No instance is returned to close, so the started schedule is closed here.
            schedule.close();
            throw XError.init(e);
        }
    }

    public XPrometheus(@NonNull XConfig config) {
        init(config);
    }

    public XPrometheus(@NonNull String name) {
        init(new XConfig(name));
    }

    public Profile profile(@NonNull String name) {
        return new Profile(name);
    }

    /**
     * Names a block after a caller method as reported by XTrace(2), for the code overloads that
     * take no name.
     */
    String getNameMethod() {
        return new XTrace(2).method();
    }

    public Code code(@NonNull String name) {
        return new Code(name);
    }

    /**
     * try-with-resources closes the Code even when func throws, so the running count still drops
     * and the elapsed time is still recorded.
     */
    public void code(@NonNull String name, @NonNull XRunnable func) {
        Code code = code(name);
        try (code) {func.run();}
    }

    public void code(@NonNull XRunnable func) {
        code(getNameMethod(), func);
    }

    public <V> V code(@NonNull String name, @NonNull XSupplier<V> func) {
        Code code = code(name);
        try (code) {return func.get();}
    }

    public <V> V code(@NonNull XSupplier<V> func) {
        return code(getNameMethod(), func);
    }

    @Override
    public void close() {
        if (isDummy) return;
        schedule.close();
        server.stop();
    }

    /**
     * Profile names must be unique among live profiles, and a duplicate throws. close unregisters
     * its gauges and frees the name for reuse.
     */
    public class Profile implements AutoCloseable {
        @Getter
        String name;
        Queue<Gauge> lsGauge;

        Profile(@NonNull String name) {
            this.name = name;
            if (isDummy) return;
            synchronized (setNameProfile) {
                if (setNameProfile.contains(name)) throw XError.init(String.format("Profile '%s' already created", name));
                setNameProfile.add(name);
            }
            lsGauge = new LinkedBlockingQueue<>();
        }

        /**
         * The gauge's full name is the profile name, an underscore, then name. For example,
         * profile "xcode_load" with "sec_max" gives "xcode_load_sec_max".
         */
        public Gauge register(@NonNull String name) {
            Gauge gauge = new Gauge(this.name + "_" + name);
            if (isDummy) return gauge;
            lsGauge.add(gauge);
            return gauge;
        }

        @Override
        public void close() {
            if (isDummy) return;
            lsGauge.forEach(g -> g.close());
            synchronized (setNameProfile) {setNameProfile.remove(name);}
        }
    }

    public class Gauge implements AutoCloseable {
        @Getter
        String name;

        io.prometheus.client.Gauge gauge;

        Gauge(@NonNull String name) {
            this.name = name;
            if (isDummy) return;
            // A single space is passed as help text because the client library's builder requires
            // non-empty help.
            gauge = io.prometheus.client.Gauge
                .build()
                .name(name)
                .help(" ")
                .register(registry);
        }

        public void set(@NonNull Number value) {
            if (isDummy) return;
            gauge.set(value.doubleValue());
        }

        /**
         * Dummy instance returns 0.
         */
        public double get() {
            if (isDummy) return 0;
            return gauge.get();
        }

        @Override
        public String toString() {
            return String.valueOf(get());
        }

        @Override
        public void close() {
            if (isDummy) return;
            registry.unregister(gauge);
        }
    }

    public class Code implements AutoCloseable {
        @Getter
        String name;
        Snapshot snapshot;
        long nsStart;

        /**
         * Checks first without locking, then re-checks under the name's lock stripe. This keeps
         * two threads from each creating a Snapshot for the same name, which would also fail on
         * the duplicate profile name. Counters are raised before the start time is taken.
         */
        Code(@NonNull String name) {
            this.name = name;
            if (isDummy) return;
            if (!mapSnapshot.containsKey(name))
                synchronized (lock.get(name)) {
                    if (!mapSnapshot.containsKey(name)) mapSnapshot.put(name, new Snapshot(name));
                }
            snapshot = mapSnapshot.get(name);
            snapshot.add();
            nsStart = System.nanoTime();
        }

        /**
         * Dummy instance does nothing.
         */
        @Override
        public void close() {
            if (isDummy) return;
            snapshot.pop(System.nanoTime() - nsStart);
        }
    }

    class Snapshot {
        @Getter String name;

        Profile profile;

        /**
         * Not a true average: each completion averages itself with the previous value, so recent
         * calls weigh more. For example, 100 then 300 gives 200, then 500 gives 350. Zero means no
         * completion since the last second step.
         */
        long nsMean;
        List<Long> lsNsMean;
        Gauge secMean;
        Gauge cpsMean;

        LongAccumulator nsMax;
        Gauge secMax;

        /**
         * Entries since the last second step. countRun counts blocks entered but not yet closed.
         */
        AtomicLong countIn;
        List<Long> lsCountIn;
        Gauge cpsInMean;
        LongAccumulator countInMax;
        Gauge cpsInMax;

        AtomicLong countRun;
        LongAccumulator countRunMax;
        Gauge cpsRunMax;

        Snapshot(@NonNull String name) {
            this.name = name;
            profile = profile("xcode_" + name);

            nsMean = 0;
            lsNsMean = new ArrayList<>();
            secMean = profile.register("sec_mean");
            cpsMean = profile.register("cps_mean");

            nsMax = new LongAccumulator(Long::max, 0);
            secMax = profile.register("sec_max");

            countIn = new AtomicLong(0);
            lsCountIn = new ArrayList<>();
            cpsInMean = profile.register("cps_in_mean");
            countInMax = new LongAccumulator(Long::max, 0);
            cpsInMax = profile.register("cps_in_max");

            countRun = new AtomicLong(0);
            countRunMax = new LongAccumulator(Long::max, 0);
            cpsRunMax = profile.register("cps_run_max");
        }

        void add() {
            countIn.incrementAndGet();
            countRun.incrementAndGet();
        }

        void pop(@NonNull Long ns) {
            // Synchronized on the Snapshot, like both snapshot steps, so nsMean is not read or
            // reset halfway through an update.
            synchronized (this) {nsMean = nsMean == 0 ? ns : (nsMean + ns) / 2;}

            nsMax.accumulate(ns);

            countRun.decrementAndGet();
        }

        void snapshotSec() {
            // getAndSet(0) starts a fresh per-second count. The concurrency peak is sampled only
            // once per step, so short bursts between steps are missed.
            long cIn = countIn.getAndSet(0);
            countInMax.accumulate(cIn);

            countRunMax.accumulate(countRun.get());

            synchronized (this) {
                // A second with no completions adds no mean sample, but lsCountIn records every
                // second, zeros included.
                if (nsMean != 0) {
                    lsNsMean.add(nsMean);
                    nsMean = 0;
                }
                lsCountIn.add(cIn);
            }
        }

        void snapshotMin() {
            synchronized (this) {
                if (lsNsMean.isEmpty()) {
                    secMean.set(0);
                    cpsMean.set(0);
                } else {
                    // Averages the per-second means, then divides by XTime.NS_SEC. For example,
                    // samples of 100 and 300 ns average to 200 ns before that division. cpsMean is
                    // the reciprocal of the published secMean.
                    secMean.set((double)XSeq.reduce(lsNsMean, Long::sum) / lsNsMean.size() / XTime.NS_SEC);
                    cpsMean.set(1 / secMean.get());
                }
                // The lists are replaced, not cleared, so each minute averages only its own
                // samples.
                lsNsMean = new ArrayList<>();

                if (lsCountIn.isEmpty())
                    cpsInMean.set(0);
                else
                    cpsInMean.set((double)XSeq.reduce(lsCountIn, Long::sum) / lsCountIn.size());
                lsCountIn = new ArrayList<>();
            }

            // getThenReset makes each minute report its own peak rather than an all-time maximum.
            secMax.set((double)nsMax.getThenReset() / XTime.NS_SEC);

            cpsInMax.set(countInMax.getThenReset());

            cpsRunMax.set(countRunMax.getThenReset());

            if (isTest) {
                X.console();
                X.console(secMean);
                X.console(cpsMean);
                X.console(secMax);
                X.console(cpsInMean);
                X.console(cpsInMax);
                X.console(cpsRunMax);
            }
        }
    }
}
