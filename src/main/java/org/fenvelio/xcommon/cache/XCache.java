/*
 * Wraps a Guava cache bounded by size and write expiry, with an optional negative cache that
 * remembers keys whose loader returned null. Loading goes through get with a supplier: a hit
 * returns at once, a negative hit returns null, and otherwise the loader runs under a per-key
 * lock, where a waiter re-checks the cache before loading. When Prometheus reporting is on, atomic
 * counters record calls, hits and loads, a fast task samples entry counts into running maxima, and
 * a slower task publishes and resets them all.
 */
package org.fenvelio.xcommon.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.Getter;
import lombok.NonNull;
import lombok.val;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.cls.XClas;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.lock.XLock;
import org.fenvelio.xcommon.prometheus.XPrometheus;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.time.XTime;
import org.fenvelio.xcommon.x.X;

public final class XCache<K, V> extends XObject implements AutoCloseable {

    /**
     * These settings are read from the config in init; the transient lock, caches, counters and
     * gauges below are built there too.
     */
    @Getter
    String name;
    @Getter
    Integer size;
    @Getter
    Integer setExpire;
    @Getter
    Integer sizeNegative;
    @Getter
    Integer secExpireNegative;
    @Getter
    Boolean isPrometheus;
    @Getter
    Boolean isTest;

    transient XLock lock;
    transient Cache<K, V> cache;
    transient Cache<K, Integer> cacheNegative;
    transient LongAccumulator countMax;
    transient LongAccumulator countNegativeMax;
    transient AtomicLong countIn;
    transient AtomicLong countHit;
    transient AtomicLong countHitNegative;
    transient AtomicLong countLoad;
    transient AtomicLong countLoadSuccess;
    transient XPrometheus.Profile profile;
    transient XPrometheus.Gauge total;
    transient XPrometheus.Gauge totalMax;
    transient XPrometheus.Gauge totalNegative;
    transient XPrometheus.Gauge totalNegativeMax;
    transient XPrometheus.Gauge totalIn;
    transient XPrometheus.Gauge totalHit;
    transient XPrometheus.Gauge totalHitNegative;
    transient XPrometheus.Gauge totalLoad;
    transient XPrometheus.Gauge totalLoadSuccess;
    transient XSchedule schedule;

    public long total() {
        return cache.size();
    }

    public long totalNegative() {
        if (cacheNegative == null) {
            return 0;
        }
        return cacheNegative.size();
    }

    /**
     * Reads size and secExpire as required settings and the rest as optional ones, and checks that
     * the name carries the xcache_ prefix.
     */
    void init(@NonNull XConfig config) {
        name = config.getName();
        XError.checkPrefix(name, "xcache_");
        size = config.getInt("size");
        setExpire = config.getInt("secExpire");
        sizeNegative = config.getInt("sizeNegative", null);
        secExpireNegative = config.getInt("secExpireNegative", null);
        isPrometheus = config.getBool("isPrometheus", false);
        isTest = config.getBool("isTest", false);
        lock = new XLock();
        cache = CacheBuilder.newBuilder()
                .maximumSize(size)
                .expireAfterWrite(setExpire, TimeUnit.SECONDS)
                .build();
        // The negative cache needs both its size and its expiry. Either one alone is rejected, and
        // neither leaves cacheNegative null.
        if (sizeNegative != null && secExpireNegative == null) {
            throw XError.init("secExpireNegative must not null also");
        }
        if (secExpireNegative != null && sizeNegative == null) {
            throw XError.init("sizeNegative must not null also");
        }
        if (sizeNegative != null && secExpireNegative != null) {
            cacheNegative = CacheBuilder.newBuilder()
                    .maximumSize(sizeNegative)
                    .expireAfterWrite(secExpireNegative, TimeUnit.SECONDS)
                    .build();
        }
        if (isPrometheus) {
            // Long::max with identity 0 keeps the largest sampled entry count since the last
            // reset.
            countMax = new LongAccumulator(Long::max, 0);
            countNegativeMax = new LongAccumulator(Long::max, 0);
            countIn = new AtomicLong(0);
            countHit = new AtomicLong(0);
            countHitNegative = new AtomicLong(0);
            countLoad = new AtomicLong(0);
            countLoadSuccess = new AtomicLong(0);
            profile = X.prometheus.profile(name);
            total = profile.register("total");
            totalMax = profile.register("total_max");
            profile.register("size").set(size);
            totalNegative = profile.register("total_negative");
            totalNegativeMax = profile.register("total_negative_max");
            // The size_negative gauge is always registered but is set only when a negative cache
            // is configured.
            val sizeNegativeMax = profile.register("size_negative");
            if (sizeNegative != null) {
                sizeNegativeMax.set(sizeNegative);
            }
            totalIn = profile.register("total_in");
            totalHit = profile.register("total_hit");
            totalHitNegative = profile.register("total_hit_negative");
            totalLoad = profile.register("total_load");
            totalLoadSuccess = profile.register("total_load_success");
            schedule = new XSchedule();
            // Every 100 ms the current entry counts are folded into the maxima, so totalMax
            // reports the peak within each publish period, not just the count at publish time.
            schedule.delay(100, () -> {
                countMax.accumulate(total());
                countNegativeMax.accumulate(totalNegative());
            });
            // The publish period is XTime.MS_MIN, or 200 ms in test mode.
            long msMin = XTime.MS_MIN;
            if (isTest) {
                msMin = 200;
            }
            schedule.delay(msMin, () -> {
                total.set(total());
                totalMax.set(countMax.getThenReset());
                totalNegative.set(totalNegative());
                totalNegativeMax.set(countNegativeMax.getThenReset());
                // getAndSet(0) makes each gauge show the count for one period: 30 hits since the
                // last run publish 30 and restart the count at 0.
                totalIn.set(countIn.getAndSet(0));
                totalHit.set(countHit.getAndSet(0));
                totalHitNegative.set(countHitNegative.getAndSet(0));
                totalLoad.set(countLoad.getAndSet(0));
                totalLoadSuccess.set(countLoadSuccess.getAndSet(0));
                if (isTest) {
                    X.console();
                    X.console(total);
                    X.console(totalMax);
                    X.console(totalNegative);
                    X.console(totalNegativeMax);
                    X.console(totalHit);
                    X.console(totalHitNegative);
                    X.console(totalLoad);
                    X.console(totalLoadSuccess);
                }
            });
        }
    }

    public XCache(@NonNull String name) {
        init(new XConfig(name));
    }

    public XCache(@NonNull XConfig config) {
        init(config);
    }

    public void put(@NonNull K key, @NonNull V value) {
        cache.put(key, value);
    }

    /**
     * Counters exist only when isPrometheus is on, so a null counter means counting is off.
     */
    void increase(AtomicLong count) {
        if (count != null) {
            count.incrementAndGet();
        }
    }

    /**
     * Looks up without loading; only a main-cache hit is counted.
     */
    V get(K key) {
        val value = cache.getIfPresent(key);
        if (value != null) {
            increase(countHit);
        }
        return value;
    }

    public V get(@NonNull K key, @NonNull XSupplier<V> func, @NonNull Boolean isForceLoad) {
        V value;
        increase(countIn);
        if (!isForceLoad) {
            value = get(key);
            if (value != null) {
                return value;
            }
            // The negative entry's value is never read. Its presence alone marks a recent null
            // load until it expires.
            if (cacheNegative != null && cacheNegative.getIfPresent(key) != null) {
                increase(countHitNegative);
                return null;
            }
        }
        // Only misses and forced loads reach this lock, taken on the object lock.get returns for
        // the key.
        synchronized (lock.get(key)) {
            if (!isForceLoad) {
                // A thread that waited here finds the value an earlier holder stored and skips the
                // loader.
                value = get(key);
                if (value != null) {
                    return value;
                }
            }
            increase(countLoad);
            value = func.get();
            // A null result is never stored in the main cache, and it drops a value a forced
            // reload replaces.
            if (value != null) {
                increase(countLoadSuccess);
                put(key, value);
                return value;
            }
            cache.invalidate(key);
            if (cacheNegative != null) {
                // Records the current second under the key, so later non-forced gets return null
                // without calling the loader until this entry expires.
                cacheNegative.put(key, XClas.toInt(XTime.sec()));
            }
            return null;
        }
    }

    public V get(@NonNull K key, @NonNull XSupplier<V> func) {
        return get(key, func, false);
    }

    /**
     * The schedule and profile exist only with Prometheus on, hence the null checks.
     */
    @Override
    public void close() {
        if (schedule != null) {
            schedule.close();
        }
        if (profile != null) {
            profile.close();
        }
    }
}
