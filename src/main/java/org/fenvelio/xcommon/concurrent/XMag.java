package org.fenvelio.xcommon.concurrent;

import java.util.List;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.system.X;

/**
 * 泛型的对象池
 *
 * @param <V> 对象
 */
public final class XMag<V> {

    /**
     * 对象池最大容量
     */
    final Integer size;

    /**
     * 生成对象的函数
     */
    final XSupplier<V> createData;

    /**
     * 池
     */
    final XPool<V> pool;

    /**
     * 对象池
     *
     * @param size 池容量
     * @param createData 生成数据
     */
    public XMag(@NonNull Integer size, @NonNull XSupplier<V> createData) {
        this.size = size;
        this.createData = createData;
        this.pool = new XPool<>(size);
        load();
    }

    /**
     * 填满池
     */
    void load() {
        X.repeat(this.size, () -> {
            this.pool.offer(this.createData.get());
        });
    }

    /**
     * 池是否已满
     *
     * @return 是否已满
     */
    public boolean isFull() {
        return pool.isFull();
    }

    /**
     * 池是否无数据
     *
     * @return 是否无数据
     */
    public boolean isEmpty() {
        return pool.isEmpty();
    }

    /**
     * 获取池中当前item数量
     *
     * @return 数量
     */
    public int total() {
        return pool.total();
    }

    /**
     * 取多个item, 不够即阻塞到够
     *
     * @param numItem 要取的item数量
     * @return 拿到的item集合
     */
    public List<XPool<V>.Item> take(@NonNull Integer numItem) {
        return pool.take(numItem);
    }

    /**
     * 取单个item, 不存在即阻塞到出现
     *
     * @return 拿到的Item
     */
    public XPool<V>.Item take() {
        return pool.take();
    }

    /**
     * 卸载所有数据后重新Load, 在多线程任务改变采用原子操作
     *
     * @return 池中所有对象
     */
    public List<V> reload() {
        synchronized (this.pool) {
            final var lsData = pool.unload(size);
            load();
            return lsData;
        }
    }

    /**
     * 获取池子最大容量
     *
     * @return 最大容量
     */
    public Integer getSize() {
        return size;
    }
}
