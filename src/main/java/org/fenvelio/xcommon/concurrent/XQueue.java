/*
 * Bounded blocking queue over an ArrayBlockingQueue. It can be built from a plain capacity, or
 * from a config that can also publish Prometheus gauges. With monitoring on, one scheduled task
 * samples the length every 100 ms into a max accumulator. A second task publishes the current
 * length and that peak, then resets the peak. close stops both the schedule and the profile. The
 * other methods delegate to the blocking queue, with InterruptedException wrapped by XError.
 */
package org.fenvelio.xcommon.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XPrometheus;
import org.fenvelio.xcommon.system.XTime;

/**
 * 有界阻塞队列, 可输出Prometheus监控
 *
 * @param <V> 元素类型
 */
public final class XQueue<V> extends XObject implements AutoCloseable {

    /**
     * 队列名称
     */
    String name;

    /**
     * 队列最大容量
     */
    Integer size;

    /**
     * 是否输出监控
     */
    Boolean isPrometheus;

    /**
     * 峰值告警值
     */
    Integer totalMaxAlert;

    /**
     * 是否测试模式, 开启后监控每100毫秒上报一次
     */
    Boolean isTest;

    /**
     * 队列
     */
    transient BlockingQueue<V> queue;

    /**
     * 队列最大容量
     */
    transient XPrometheus.Gauge.Metric metricSize;

    /**
     * 当前队列总值
     */
    transient XPrometheus.Gauge.Metric metricTotal;

    /**
     * 统计周期内队列长度的最大值
     */
    transient XPrometheus.Gauge.Metric metricTotalMax;

    /**
     * 峰值告警值
     */
    transient XPrometheus.Gauge.Metric metricTotalMaxAlert;

    /**
     * profile
     */
    transient XPrometheus.Profile profile;

    /**
     * 定时采集监控信息
     */
    transient XSchedule schedule;

    /**
     * 获取队列
     *
     * @param size 最大容量
     * @return 初始化好的容器
     */
    BlockingQueue<V> initQueue(@NonNull Integer size) {
        // The capacity is fixed. ArrayBlockingQueue rejects capacities below 1 and null elements.
        return new ArrayBlockingQueue<>(size);
    }

    /**
     * 当前队列总值
     *
     * @return 长度
     */
    public int size() {
        return this.queue.size();
    }

    /**
     * 通过配置初始化
     *
     * @param config 配置文件
     */
    void init(@NonNull XConfig config) {
        this.name = config.checkNamePrefix("xqueue_");
        config.checkKeyValid("size", "is_prometheus", "total_max_alert", "is_test");
        // size has no default and must be configured. total_max_alert defaults to 0, and both
        // flags default to false.
        this.size = config.getInt("size");
        this.totalMaxAlert = config.getInt("total_max_alert", 0);
        this.isPrometheus = config.getBool("is_prometheus", false);
        this.isTest = config.getBool("is_test", false);
        this.queue = initQueue(this.size);
        if (isPrometheus) {
            // Shared by the sampler and the publisher, starting at 0. Example: samples 3, 7 and 5
            // within one period publish total_max 7, and getThenReset returns the accumulator to
            // 0.
            final var countMax = new LongAccumulator(Long::max, 0);
            this.profile = X.prometheus.profile(this.name);
            this.metricSize = this.profile.register("size");
            this.metricTotal = this.profile.register("total");
            this.metricTotalMax = this.profile.register("total_max");
            this.metricTotalMaxAlert = this.profile.register("total_max_alert");
            // Capacity and alert threshold are constant, so they are set once rather than on every
            // report.
            this.metricSize.set(this.size);
            this.metricTotalMaxAlert.set(this.totalMaxAlert);
            this.schedule = new XSchedule();
            // Sampling runs every 100 ms, so the peak only reflects lengths seen at those moments.
            this.schedule.delay(100, () -> countMax.accumulate(size()));
            long msMin = XTime.MS_MIN;
            // Test mode publishes every 100 ms instead of every XTime.MS_MIN.
            if (isTest) {
                msMin = 100;
            }
            this.schedule.delay(msMin, () -> {
                this.metricTotal.set(size());
                this.metricTotalMax.set(countMax.getThenReset());
            });
        }
    }

    /**
     * 构造队列
     *
     * @param size 最大容量
     */
    public XQueue(@NonNull Integer size) {
        // This path reads no config, so name, isPrometheus, isTest and totalMaxAlert stay null,
        // and no metrics or schedule exist.
        this.size = size;
        this.queue = initQueue(size);
    }

    /**
     * 构造队列
     *
     * @param name 队列名称, 配置的前缀为"xqueue_"
     */
    public XQueue(@NonNull String name) {
        init(new XConfig("xqueue_" + name));
    }

    /**
     * 构造队列
     *
     * @param config 配置信息
     */
    public XQueue(@NonNull XConfig config) {
        init(config);
    }

    /**
     * 队列是否已满
     *
     * @return 是否已满
     */
    public boolean isFull() {
        return queue.size() == this.size;
    }

    /**
     * 队列是否无数据
     *
     * @return 是否无数据
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * 是否包含item
     *
     * @param item 是否在队中
     * @return 包含为true 否则false
     */
    public boolean contain(V item) {
        return queue.contains(item);
    }

    /**
     * 取多个item, 不够即阻塞到够
     *
     * @param numItem 要取的item数量
     * @return 拿到的item集合
     */
    public List<V> take(@NonNull Integer numItem) {
        final var lsItem = new ArrayList<V>();
        X.repeat(numItem, () -> {
            try {
                // Blocks per element until numItem items have been collected.
                final var item = this.queue.take();
                lsItem.add(item);
            } catch (InterruptedException ex) {
                // Items already taken are offered back to the tail of the queue.
                lsItem.forEach(this.queue::offer);
                // The partial batch is handed back before the interrupt is rethrown.
                throw XError.init(ex);
            }
        });
        return lsItem;
    }

    /**
     * 取单个item, 不存在即阻塞到出现
     *
     * @return 拿到的Item
     */
    public V take() {
        try {
            return this.queue.take();
        } catch (InterruptedException ex) {
            throw XError.init(ex);
        }
    }

    /**
     * 尝试拿出一个item
     *
     * @return 拿到nullable的item
     */
    public V poll() {
        // Never blocks; returns null when the queue is empty.
        return this.queue.poll();
    }

    /**
     * 加入队列, 队列已满时抛出异常
     *
     * @param item 属性任意对象
     * @return 加入是否成功
     */
    public boolean add(@NonNull V item) {
        // When full, BlockingQueue.add throws IllegalStateException instead of returning false.
        return this.queue.add(item);
    }

    /**
     * 加入队列, 已满时阻塞
     *
     * @param item 属性任意对象
     */
    public void put(@NonNull V item) {
        try {
            this.queue.put(item);
        } catch (InterruptedException ex) {
            throw XError.init(ex);
        }
    }

    /**
     * 加入队列
     *
     * @param item 属性任意对象
     * @return 加入是否成功
     */
    public boolean offer(@NonNull V item) {
        // Returns false immediately when full, without waiting.
        return this.queue.offer(item);
    }

    /**
     * 移除item
     *
     * @param item 移除的item
     * @return 是否移除成功
     */
    public boolean remove(@NonNull V item) {
        // Removes one element equal to item by equals, if present.
        return this.queue.remove(item);
    }

    /**
     * 释放资源
     */
    @Override
    public void close() {
        // Both are null for the size-only constructor or when monitoring is off.
        if (this.schedule != null) {
            this.schedule.close();
        }
        if (this.profile != null) {
            this.profile.close();
        }
    }

    /**
     * 获取队列名
     *
     * @return 名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 获取容量
     *
     * @return 最大容量
     */
    public Integer getSize() {
        return this.size;
    }

    /**
     * 获取是否监控
     *
     * @return 判断队列是否输出监控数据
     */
    public Boolean getIsPrometheus() {
        return this.isPrometheus;
    }

    /**
     * 获取峰值告警值
     *
     * @return 峰值告警值
     */
    public Integer getTotalMaxAlert() {
        return this.totalMaxAlert;
    }

    /**
     * 是否测试模式
     *
     * @return 是否测试模式
     */
    public Boolean getIsTest() {
        return this.isTest;
    }
}
