/*
 * Runs submitted tasks on a fixed-size thread pool with a bounded waiting queue. The pool is set
 * up from an XConfig or directly from a thread count and queue size. When Prometheus reporting is
 * on, two scheduled tasks sample the queue depth and publish it under a profile named after the
 * pool. Each task logs any failure and then rethrows it into the returned future. Closing shuts
 * the pool down and waits for it, and only after that closes the scheduler and profile.
 */
package org.fenvelio.xcommon.thread;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.prometheus.XPrometheus;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.time.XTime;
import org.fenvelio.xcommon.x.X;

public final class XThread extends XObject implements AutoCloseable {
    String name;
    Integer numThread;
    Integer sizeQueue;
    Boolean isPrometheus;
    Boolean isTest;
    /**
     * Transient fields hold runtime objects that Java serialization leaves out. The metric and
     * schedule fields are set only when Prometheus reporting is on.
     */
    transient ThreadPoolExecutor pool;
    transient LongAccumulator countQueueMax;
    transient XPrometheus.Profile profile;
    transient XPrometheus.Gauge totalQueue;
    transient XPrometheus.Gauge totalQueueMax;
    transient XSchedule schedule;

    ThreadPoolExecutor initPool(@NonNull Integer numThread, @NonNull Integer sizeQueue) {
        // Core and maximum size are equal, so the pool never grows beyond numThread. Once every
        // thread is busy and the queue holds sizeQueue tasks, the default policy rejects further
        // submits with RejectedExecutionException.
        return new ThreadPoolExecutor(
                numThread,
                numThread,
                XTime.MS_MIN,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(sizeQueue)
        );
    }

    public int totalQueue() {
        return pool.getQueue().size();
    }

    void init(@NonNull XConfig config) {
        name = config.getName();
        // The name must pass XError.checkPrefix with "xthread_", and it also names the Prometheus
        // profile.
        XError.checkPrefix(name, "xthread_");
        numThread = config.getInt("numThread");
        sizeQueue = config.getInt("sizeQueue");
        isPrometheus = config.getBool("isPrometheus", false);
        isTest = config.getBool("isTest", false);
        pool = initPool(numThread, sizeQueue);
        if (isPrometheus) {
            // Starts at 0 and keeps the largest queue size seen, so short bursts between reports
            // are not lost.
            this.countQueueMax = new LongAccumulator(Long::max, 0L);
            this.profile = X.prometheus.profile(this.name);
            this.totalQueue = profile.register("total_queue");
            this.totalQueueMax = profile.register("total_queue_max");
            profile.register("size_queue").set(sizeQueue);
            this.schedule = new XSchedule();
            // sample the queue size often to track its peak between reports
            this.schedule.delay(
                    100,
                    () -> this.countQueueMax.accumulate(this.totalQueue())
            );
            long msMin = XTime.MS_MIN;
            if (this.isTest) {
                msMin = 100;
            }
            // Each run publishes the current queue size and the peak since the last run, then
            // resets the peak. For samples 3, 7 and 2 it reports 7, and the next window starts
            // again from 0.
            this.schedule.delay(
                    msMin,
                    () -> {
                        this.totalQueue.set(this.totalQueue());
                        this.totalQueueMax.set(this.countQueueMax.getThenReset());
                    }
            );
        }
    }

    public XThread(@NonNull String name) {
        this.init(new XConfig(name));
    }

    public XThread(@NonNull XConfig config) {
        this.init(config);
    }

    /**
     * This constructor leaves name, isPrometheus and isTest null and creates no scheduler or
     * profile, so close skips both.
     */
    public XThread(@NonNull Integer numThread, @NonNull Integer sizeQueue) {
        this.numThread = numThread;
        this.sizeQueue = sizeQueue;
        this.pool = this.initPool(numThread, sizeQueue);
    }

    public XThreadFuture submit(@NonNull Runnable func) {
        return new XThreadFuture(this.pool.submit(() -> {
                    try {
                        func.run();
                    } catch (Throwable e) {
                        X.log(e);
                        // Rethrowing after logging lets the returned future still complete
                        // exceptionally.
                        throw e;
                    }
                })
        );
    }

    public XThreadFuture submit(@NonNull XSupplier<?> func) {
        return new XThreadFuture(this.pool.submit(() -> {
                    try {
                        return func.get();
                    } catch (Throwable e) {
                        X.log(e);
                        throw e;
                    }
                })
        );
    }

    @Override
    public void close() {
        // A wait of Long.MAX_VALUE milliseconds makes the wait effectively unbounded.
        this.close(Long.MAX_VALUE);
    }

    public void close(@NonNull Number msWait) {
        try {
            this.pool.shutdown();
            // If the pool does not finish in time, an error is thrown and the scheduler and
            // profile stay open, though the pool accepts no new tasks.
            if (this.pool.awaitTermination(msWait.longValue(), TimeUnit.MILLISECONDS)) {
                if (this.schedule != null) {
                    this.schedule.close();
                }
                if (this.profile != null) {
                    this.profile.close();
                }
            } else {
                throw XError.init("Thread close fail");
            }
        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }

    public String getName() {
        return name;
    }

    public Integer getNumThread() {
        return numThread;
    }

    public Integer getSizeQueue() {
        return sizeQueue;
    }

    public Boolean getIsPrometheus() {
        return isPrometheus;
    }

    public Boolean getIsTest() {
        return isTest;
    }
}
