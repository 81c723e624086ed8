/*
 * Runs submitted tasks on a fixed-size thread pool with a bounded queue and can publish queue
 * gauges to Prometheus. The config constructor reads sizes and flags; when is_prometheus is set it
 * registers gauges and starts a private XSchedule. One scheduled job samples the queue length into
 * a running maximum every 100 ms, and another publishes the current length and that maximum, then
 * resets it. Tasks are wrapped to log and rethrow errors and come back as the inner Future. close
 * shuts the pool first, then closes the schedule and profile.
 */
package org.fenvelio.xcommon.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.Getter;
import lombok.NonNull;
import lombok.val;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XPrometheus;
import org.fenvelio.xcommon.system.XTime;

final public class XThread extends XObject implements AutoCloseable {
    @Getter
    String name;

    @Getter
    Integer numThread;
    @Getter
    Integer sizeQueue;
    @Getter
    Boolean isPrometheus;
    @Getter
    Integer totalQueueMaxAlert;
    @Getter
    Boolean isTest;

    transient ThreadPoolExecutor pool;

    transient XPrometheus.Profile profile;
    transient XPrometheus.Gauge.Metric metricSizeQueue;
    transient XPrometheus.Gauge.Metric metricTotalQueue;
    transient XPrometheus.Gauge.Metric metricTotalQueueMax;
    transient XPrometheus.Gauge.Metric metricTotalQueueMaxAlert;
    transient XSchedule schedule;

    /**
     * Core and maximum sizes match, so the pool never grows past numThread and the keep-alive does
     * not apply. When the bounded deque is full and all threads are busy, the default policy
     * rejects new tasks, and a non-positive sizeQueue makes the deque constructor throw.
     */
    ThreadPoolExecutor initPool(@NonNull Integer numThread, @NonNull Integer sizeQueue) {
        return new ThreadPoolExecutor(numThread, numThread,
                XTime.MS_MIN, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(sizeQueue));
    }

    /**
     * Counts tasks waiting in the queue, not ones running.
     */
    public int totalQueue() {
        return pool.getQueue().size();
    }

    void init(@NonNull XConfig config) {
        this.name = config.checkNamePrefix("xthread_");

        config.checkKeyValid("num_thread", "size_queue",
                "is_prometheus", "total_queue_max_alert",
                "is_test");

        this.numThread = config.getInt("num_thread");
        this.sizeQueue = config.getInt("size_queue");
        this.isPrometheus = config.getBool("is_prometheus", false);
        // Defaults to 0 and is only published as a gauge here.
        this.totalQueueMaxAlert = config.getInt("total_queue_max_alert", 0);
        this.isTest = config.getBool("is_test", false);

        pool = initPool(this.numThread, this.sizeQueue);

        if (isPrometheus) {
            // Keeps the largest sample since the last reset, e.g. samples 3, 7, 2 leave 7, and
            // getThenReset returns 7 and starts again from 0.
            val countQueueMax = new LongAccumulator(Math::max, 0);

            profile = X.prometheus.profile(name);
            metricSizeQueue = profile.register("size_queue");
            metricTotalQueue = profile.register("total_queue");
            metricTotalQueueMax = profile.register("total_queue_max");
            metricTotalQueueMaxAlert = profile.register("total_queue_max_alert");
            metricSizeQueue.set(sizeQueue);
            metricTotalQueueMaxAlert.set(totalQueueMaxAlert);

            schedule = new XSchedule();
            schedule.delay(100, () -> countQueueMax.accumulate(this.totalQueue()));

            // Publishing once a minute (100 ms in test mode) with the sampled maximum shows bursts
            // between publications that one reading would miss.
            long msMin = XTime.MS_MIN;
            if (isTest) {
                msMin = 100;
            }
            schedule.delay(msMin, () -> {
                metricTotalQueue.set(this.totalQueue());
                metricTotalQueueMax.set(countQueueMax.getThenReset());
            });
        }
    }

    public XThread(@NonNull String name) {
        this.init(new XConfig("xthread_" + name));
    }

    public XThread(@NonNull XConfig config) {
        this.init(config);
    }

    /**
     * Builds a pool with no name or metrics, leaving schedule and profile null, which close
     * checks.
     */
    public XThread(@NonNull Integer numThread, @NonNull Integer sizeQueue) {
        this.numThread = numThread;
        this.sizeQueue = sizeQueue;
        pool = initPool(this.numThread, this.sizeQueue);
    }

    final public class Future {
        java.util.concurrent.Future<?> future;

        Future(@NonNull java.util.concurrent.Future<?> future) {
            this.future = future;
        }

        public <V> V get() {
            try {
                return XClas.cast(future.get());
            } catch (InterruptedException e) {
                throw XError.init(e);
            } catch (ExecutionException e) {
                throw XError.init(e);
            }
        }

        public boolean isDone() {
            return future.isDone();
        }

        public boolean isCancel() {
            return future.isCancelled();
        }

        public boolean cancel() {
            return this.cancel(false);
        }

        public boolean cancel(@NonNull Boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Errors are logged, then rethrown, so Future.get reports them as a wrapped
     * ExecutionException.
     */
    public Future submit(@NonNull Runnable func) {
        return new Future(pool.submit(
            () -> {
                try {
                    func.run();
                } catch(Throwable e) {
                    X.log(e);
                    throw e;
                }
            }));
    }

    /**
     * The lambda returns a value, so pool.submit treats it as a Callable and get returns the
     * supplier's result cast to the caller's type.
     */
    public Future submit(@NonNull XSupplier<?> func) {
        return new Future(pool.submit(
                () -> {
                    try {
                        return func.get();
                    } catch(Throwable e) {
                        X.log(e);
                        throw e;
                    }
                }));
    }

    @Override
    public void close() {
        this.close(Long.MAX_VALUE);
    }

    public void close(@NonNull Number msWait) {
        try {
            // The pool is shut first so queue sampling runs until queued tasks end; if the wait
            // times out, the exception is thrown before schedule and profile are closed.
            pool.shutdown();

            boolean isTerminate = pool.awaitTermination(msWait.longValue(), TimeUnit.MILLISECONDS);
            if (!isTerminate) {
                throw XError.init("Thread close fail");
            }

            if (schedule != null) {
                schedule.close();
            }

            if (profile != null) {
                profile.close();
            }

        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }
}
