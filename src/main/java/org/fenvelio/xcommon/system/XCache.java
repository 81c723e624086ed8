/*
 * Wraps a Guava cache bounded by size and write expiry, with an optional second cache that
 * remembers keys whose loader returned null. get checks both caches, then under a per-key monitor
 * rechecks and calls the loader at most once per waiting burst, storing a result or a negative
 * marker. When Prometheus is enabled, atomic counters and peak accumulators are sampled and
 * reported as gauges by scheduled tasks, and close stops those tasks.
 */
package org.fenvelio.xcommon.system;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.concurrent.XLock;
import org.fenvelio.xcommon.concurrent.XSchedule;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.struct.XClas;

public final class XCache<K, V> extends XObject implements AutoCloseable {
	@Getter
	String name;

	@Getter
	Integer size;
	/**
	 * Expiry in seconds, read from the sec_expire key.
	 */
	@Getter
	Integer setExpire;

	/**
	 * Together with secExpireNegative, either both set or both null; init rejects any other mix.
	 */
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

	/**
	 * These counters exist only when isPrometheus is true; increase skips them when null.
	 */
	transient AtomicLong countIn; 
	transient AtomicLong countHit;
	transient AtomicLong countHitNegative;
	transient AtomicLong countLoad;
	transient AtomicLong countLoadSuccess;

	transient XPrometheus.Profile profile;

	transient XPrometheus.Gauge.Metric metricSize;
	transient XPrometheus.Gauge.Metric metricTotal;
	transient XPrometheus.Gauge.Metric metricTotalMax;

	transient XPrometheus.Gauge.Metric metricSizeNegative;
	transient XPrometheus.Gauge.Metric metricTotalNegative;
	transient XPrometheus.Gauge.Metric metricTotalNegativeMax;

	transient XPrometheus.Gauge.Metric metricTotalIn;
	transient XPrometheus.Gauge.Metric metricTotalHit;
	transient XPrometheus.Gauge.Metric metricTotalHitNegative;
	transient XPrometheus.Gauge.Metric metricTotalLoad;
	transient XPrometheus.Gauge.Metric metricTotalLoadSuccess;

	transient XSchedule schedule;

	/**
	 * Guava reports an approximate count that may include entries not yet evicted.
	 */
	public long total() {
		return cache.size();
	}

	public long totalNegative() {
		if (cacheNegative == null) return 0;
		
		return cacheNegative.size();
	}

	void init(@NonNull XConfig config) {
		name = config.getName();
		config.checkNamePrefix("xcache_");
		// Names passed to checkNamePrefix and checkKeyValid are the config keys read below.
		config.checkKeyValid("size", "sec_expire"
			, "size_negative", "sec_expire_negative"
			, "is_prometheus", "is_test");

		size = config.getInt("size");
		setExpire = config.getInt("sec_expire");
		sizeNegative = config.getInt("size_negative", null);
		secExpireNegative = config.getInt("sec_expire_negative", null);

		isPrometheus = config.getBool("is_prometheus", false);
		isTest = config.getBool("is_test", false);

		lock = new XLock();
		cache = CacheBuilder.newBuilder()
			.maximumSize(size)
			.expireAfterWrite(setExpire, TimeUnit.SECONDS)
			.build();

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
			// Max accumulators keep the largest size sampled between reports; the report task
			// reads and resets them, so total_max is the peak within one interval.
			LongAccumulator countMax = new LongAccumulator(Long::max, 0);
			LongAccumulator countNegativeMax = new LongAccumulator(Long::max, 0);

			countIn = new AtomicLong(0);
			countHit = new AtomicLong(0);
			countHitNegative = new AtomicLong(0);
			countLoad = new AtomicLong(0);
			countLoadSuccess = new AtomicLong(0);

			profile = X.prometheus.profile(name);

			metricSize = profile.register("size");;
			metricTotal = profile.register("total");;
			metricTotalMax = profile.register("total_max");;

			metricSizeNegative = profile.register("size_negative");;
			metricTotalNegative = profile.register("total_negative");;
			metricTotalNegativeMax = profile.register("total_negative_max");;

			metricTotalIn = profile.register("total_in");;
			metricTotalHit = profile.register("total_hit");;
			metricTotalHitNegative = profile.register("total_hit_negative");;
			metricTotalLoad = profile.register("total_load");;
			metricTotalLoadSuccess = profile.register("total_load_success");;

			metricSize.set(size);
			if (sizeNegative != null) {
				metricSizeNegative.set(sizeNegative);
			}

			
			schedule = new XSchedule();

			// Max data
			schedule.delay(100, () -> {
				countMax.accumulate(total());
				countNegativeMax.accumulate(totalNegative());
			});

			// Data
			long msMin = XTime.MS_MIN;

			// Test mode shortens the report delay to 200 ms so tests can observe metrics quickly.
			if (isTest) {
				msMin = 200;
			}

			schedule.delay(msMin, () -> {
				metricTotal.set(total());
				metricTotalMax.set(countMax.getThenReset());

				metricTotalNegative.set(totalNegative());
				metricTotalNegativeMax.set(countNegativeMax.getThenReset());

				// getAndSet(0) makes each counter metric a count for the last interval rather than
				// a running total.
				metricTotalIn.set(countIn.getAndSet(0));
				metricTotalHit.set(countHit.getAndSet(0));
				metricTotalHitNegative.set(countHitNegative.getAndSet(0));
				metricTotalLoad.set(countLoad.getAndSet(0));
				metricTotalLoadSuccess.set(countLoadSuccess.getAndSet(0));

				if (isTest) {
					X.console();
					X.console(metricTotal);
					X.console(metricTotalMax);

					X.console(metricTotalNegative);
					X.console(metricTotalNegativeMax);

					X.console(metricTotalHit);
					X.console(metricTotalHitNegative);
					X.console(metricTotalLoad);
					X.console(metricTotalLoadSuccess);
				}
			});
		}
	}
	public XCache(@NonNull String name) {
		// The prefix is added here so checkNamePrefix passes; e.g. "user" gives "xcache_user".
		init(new XConfig("xcache_" + name));
	}

	public XCache(@NonNull XConfig config) {
		init(config);
	}

	public void put(@NonNull K key, @NonNull V value) {
		cache.put(key, value);
	}

	void increase(AtomicLong count) {
		if (count != null) {
			count.incrementAndGet();
		}
	}

	/**
	 * Counts a hit only when an entry is present.
	 */
	V get(K key) {
		V value = cache.getIfPresent(key);
		if (value != null) {
			increase(countHit);
		}

		return value;
	}

	public V get(@NonNull K key, @NonNull XSupplier<V> func, @NonNull Boolean isForceLoad) {
		// Fast
		increase(countIn);
		V value = null;

		// A forced load skips both caches and always calls the loader.
		if (!isForceLoad) {
			value = get(key);
			if (value != null) {
				return value;
			}

			if (cacheNegative != null && cacheNegative.getIfPresent(key) != null) {
				increase(countHitNegative);
				// value is still null here, so a negative hit returns null without calling the
				// loader until that entry expires.
				return value;
			}
		}

		// Slow
		synchronized (lock.get(key)) {
			// Rechecking after the monitor is acquired lets threads that waited on the same key
			// reuse the first thread's loaded value.
			if (!isForceLoad) {
				value = get(key);
				if (value != null) {
					return value;
				}
			}

			increase(countLoad);
			value = func.get();
			// A null result is never put in the main cache, since Guava rejects null values; it
			// drops a value a forced reload replaces. It is recorded in the negative cache when one
			// is configured.
			if (value != null) {
				increase(countLoadSuccess);
				put(key, value);

				return value;
			}
			cache.invalidate(key);

			if (cacheNegative != null) {
				// The stored value is the current second; get only tests for presence.
				cacheNegative.put(key, XClas.toInt(XTime.sec()));
			}

			return value;
		}
	}

	public V get(@NonNull K key, @NonNull XSupplier<V> func) {
		return get(key, func, false);
	}

	@Override
	public void close() {
		// Both are null when Prometheus was off, so close then does nothing.
		if (schedule != null) {
			schedule.close();
		}

		if (profile != null) {
			profile.close();
		}
	}
}
