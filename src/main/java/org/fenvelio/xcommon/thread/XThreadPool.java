package org.fenvelio.xcommon.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.profile.XProfile;
import org.fenvelio.xcommon.profile.XProfileObj;

/**
 * <p>创建完整的线程池有两种方式：</p>
 * <p>1. 如果在配置中已经配置，则只要传入配置名称即可，
 *    如：new XThreadPool("pool_test")。</p>
 * <p>2. 也可通过手工直接传入参数来创建线程池，使用方式见示例 1和示例 2。</p>
 * <p>如果创建线程池时开启了profiler开关，则会定时上报任务队列长度。</p>
 * <p> 注意：初始创建线程池时，核心线程数和工作线程数均设为 numThread，空闲释放到核心时间为 60000 毫秒（即不主动释放线程）。</p>

 * <p>示例 1（无性能监控）：</p>
 * <pre>
 * int size = 1000 + XRand.get(100);
 * int numThread = 3;
 * XThreadFuture[] futures = new XThreadFuture[size];
 * XThreadPool pool = new XThreadPool(numThread, 10000);
 * 
 * // 创建异步任务
 * for (int i = 0; i < size; i++) {
 *     final int index = i;
 *     futures[i] = pool.submit(() -> {
 *         XTime.sleep(10);
 *         return "result_" + index;
 *     });
 * }
 * 
 * // 等待
 * pool.shutdown();
 * </pre>

 * <p>示例 2（带性能监控）：</p>
 * <pre>
 * XConfig config = new XConfig("pool_test");
 * XThreadPool pool2 = new XThreadPool(config);
 * // do pool task
 * pool2.shutdown();
 *
 * 本示例对应的配置：
 * //开始定义线程池
 * pool_test:
 *   numThread: 5
 *   sizeQueueMax: 10000
 *   isProfiler: true
 * #结束线程池定义
 * </pre>

 */
public final class XThreadPool extends XObject {
    String name;
    Integer numThread, sizeQueueMax;
    Boolean isProfiler;
    transient ThreadPoolExecutor pool;
    transient XProfileObj objProfiler;

    public XThreadPool(@NonNull String name) {
        XConfig config = new XConfig(name);
        init(config);
    }

    public XThreadPool(@NonNull XConfig config) {
        init(config);
    }

    void init(@NonNull XConfig config) {
        this.name = config.getName();
        this.numThread = config.getInt("numThread");
        this.sizeQueueMax = config.getInt("sizeQueueMax");
        this.isProfiler = config.getBool("isProfiler", false);
        // The pool must exist before the gauge is registered, because the gauge reads its queue.
        initPool(this.numThread, this.sizeQueueMax);
        if(this.isProfiler){
            this.objProfiler = XProfile.createObj(config);
            // periodically report the current queue length
            this.objProfiler.scheduleGauge("size", this::sizeQueue);
        }
    }

    /**
     * No name or profiler flag is set here, so getName and getIsProfiler return null.
     */
    public XThreadPool(@NonNull Integer numThread, @NonNull Integer sizeQueueMax) {
        initPool(numThread, sizeQueueMax);
    }

    private void initPool(@NonNull Integer numThread, @NonNull Integer sizeQueueMax){
        this.numThread = numThread;
        this.sizeQueueMax = sizeQueueMax;
        // The queue is bounded at sizeQueueMax (which must be positive). Once it is full and all
        // threads are busy, the executor's default policy makes submit throw
        // RejectedExecutionException instead of blocking.
        BlockingQueue<Runnable> queue = new LinkedBlockingDeque<>(sizeQueueMax);
        // Core and maximum counts are both numThread (which must be positive), so the pool never
        // grows past it. The 60000 ms keep-alive never releases the core threads.
        this.pool =  new ThreadPoolExecutor(
              numThread, numThread,
              60000L, TimeUnit.MILLISECONDS, queue);
    }

    public int sizeQueue() {
        return pool.getQueue().size();
    }

    public XThreadFuture submit(@NonNull Runnable func) {
        return new XThreadFuture(pool.submit(func::run));
    }

    public XThreadFuture submit(@NonNull XSupplier<?> func) {
        return new XThreadFuture(pool.submit(func::get));
    }

    public boolean shutdown() {
        // A wait of Long.MAX_VALUE milliseconds effectively waits until every task finishes.
        return shutdown(Long.MAX_VALUE);
    }

    public boolean shutdown(@NonNull Long msWait) {
        try {
            // Queued tasks still run, but new submissions are rejected. The call returns false if
            // msWait elapses first.
            pool.shutdown();
            return pool.awaitTermination(msWait, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public String getName() {
        return name;
    }

    public Integer getNumThread() {
        return numThread;
    }

    public Integer getSizeQueueMax() {
        return sizeQueueMax;
    }

    public Boolean getIsProfiler() {
        return isProfiler;
    }
}
