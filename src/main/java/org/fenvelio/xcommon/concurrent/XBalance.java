/*
 * Round-robin selection over a fixed set of unique items. get takes the head of a blocking queue
 * and appends it again. sleep moves an item into a second queue, and a scheduled task returns one
 * sleeping item to the rotation on each run. All moves lock this.queue. With a single item,
 * neither queues nor a schedule exist, and get returns that item.
 */
package org.fenvelio.xcommon.concurrent;

import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;

import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;

/**
 * 简单的负载均衡, 轮询算法, 失败的item进行休眠一段时间, [构造后不可以更改]
 *
 * @param <V> item
 */
public final class XBalance<V> implements AutoCloseable {

    /**
     * 所有item集合
     */
    Set<V> set;

    /**
     * 是否只有唯一Item
     */
    Boolean isSingle;

    /**
     * 只有1个item时
     */
    V itemSingle;

    /**
     * 循环数据
     */
    XQueue<V> queue;

    /**
     * 休眠列表
     */
    XQueue<V> queueSleep;

    /**
     * 定时唤醒休眠的item
     */
    XSchedule schedule;

    /**
     * 简单的负载均衡, 轮询算法, 失败的item进行休眠一段时间, [构造后不可以更改]
     *
     * @param arrItem item
     */
    @SafeVarargs
    public XBalance(@NonNull V... arrItem) {
        final var lsItem = XSeq.newArrayList(arrItem);
        this.set = new HashSet<>(lsItem);
        final var numItem = this.set.size();
        // Duplicates shrink the set. Example: [a, b, a] gives a set of 2 against a list of 3, so
        // construction fails.
        if (numItem < lsItem.size()) {
            throw XError.init("Item not unique");
        }
        // An empty argument reaches new XQueue(0), and ArrayBlockingQueue rejects capacity 0 with
        // IllegalArgumentException.
        this.isSingle = numItem == 1;
        if (this.isSingle) {
            this.itemSingle = arrItem[0];
            return;
        }
        this.queue = new XQueue<>(numItem);
        // Capacity numItem - 1 keeps at least one item active. With 3 items, at most 2 can sleep.
        this.queueSleep = new XQueue<>(numItem - 1);
        lsItem.forEach(i -> this.queue.put(i));
        this.schedule = new XSchedule();
        // Each run wakes at most one item, in the order the items were put to sleep.
        this.schedule.delay(XTime.MS_SEC, () -> {
            // Shares the lock with get and sleep, so an item is never observed in both queues
            // during a move.
            synchronized (this.queue) {
                final var item = this.queueSleep.poll();
                if (item == null) {
                    return;
                }
                this.queue.offer(item);
            }
        });
    }

    /**
     * 简单的负载均衡, 轮询算法, 失败的item进行休眠一段时间, [构造后不可以更改]
     *
     * @param collItem 集合item
     */
    public XBalance(@NonNull Iterable<V> collItem) {
        this(XSeq.newArr(collItem));
    }

    /**
     * 获取可用Item
     *
     * @return 可用的Item
     */
    public V get() {
        if (this.isSingle) {
            return this.itemSingle;
        }
        synchronized (this.queue) {
            // Every move happens under this lock, and at most numItem - 1 items sleep, so the
            // queue is never empty here and take does not wait.
            final var item = this.queue.take();
            this.queue.add(item);
            return item;
        }
    }

    /**
     * 休眠其中一个item
     *
     * @param item 属于此负载均衡的item
     * @return item休眠是否成功
     */
    public boolean sleep(V item) {
        // Items outside the set are rejected, even in single-item mode.
        if (!this.set.contains(item)) {
            throw XError.init("Item invalid");
        }
        if (this.isSingle) {
            return false;
        }
        // 休眠必须保证原子操作, 否则结果不一定最精确
        synchronized (this.queue) {
            // A repeated sleep of the same item counts as success without queuing it twice.
            if (this.queueSleep.contain(item)) {
                return true;
            }
            if (this.queueSleep.isFull()) {
                // Full means numItem - 1 items already sleep, and refusing keeps the last one
                // serving.
                return false;
            }
            this.queue.remove(item);
            this.queueSleep.add(item);
            return true;
        }
    }

    /**
     * 释放对象
     */
    @Override
    public void close() {
        // schedule is null in single-item mode.
        if (this.schedule != null) {
            this.schedule.close();
        }
    }
}
