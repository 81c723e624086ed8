package org.fenvelio.xcommon.concurrent;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.fenvelio.xcommon.system.X;

/**
 * 泛型的连接池
 *
 * @param <V> 类型
 */
public final class XPool<V> {

    /**
     * 连接池最大容量
     */
    final Integer size;

    /**
     * 连接池
     */
    final XQueue<Item> queue;

    /**
     * 连接池
     *
     * @param size 池子最大容量
     */
    public XPool(@NonNull Integer size) {
        this.size = size;
        this.queue = new XQueue<>(size);
    }

    /**
     * 池是否已满
     *
     * @return 是否已满
     */
    public boolean isFull() {
        return this.queue.isFull();
    }

    /**
     * 池是否无数据
     *
     * @return 是否无数据
     */
    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    /**
     * 获取池中当前item数量
     *
     * @return 数量
     */
    public int total() {
        return this.queue.size();
    }

    /**
     * 取多个item, 不够即阻塞到够
     *
     * @param numItem 要取的item数量
     * @return 拿到的item集合
     */
    public List<Item> take(@NonNull Integer numItem) {
        return this.queue.take(numItem);
    }

    /**
     * 取单个item, 不存在即阻塞到出现
     *
     * @return 拿到的Item
     */
    public Item take() {
        return this.queue.take();
    }

    /**
     * 加入队列
     *
     * @param item 已经封装的item
     * @return 加入是否成功
     */
    boolean offer(@NonNull Item item) {
        return this.queue.offer(item);
    }

    /**
     * 创建一个item加入队列
     *
     * @param data 任意对象
     * @return 加入是否成功
     */
    public boolean offer(@NonNull V data) {
        return offer(new Item(data));
    }

    /**
     * 卸载池的numItem个对象
     *
     * @param numItem 要卸载的对象数量
     * @return 卸载的数据
     */
    public List<V> unload(@NonNull Integer numItem) {
        final var lsData = new ArrayList<V>(numItem);
        X.repeat(numItem, () -> {
            final var item = this.queue.take();
            final var data = item.getData();
            lsData.add(data);
        });
        return lsData;
    }

    /**
     * 获取池子最大容量
     *
     * @return 最大容量
     */
    public Integer getSize() {
        return this.size;
    }

    /**
     * 构建内部池item
     */
    public final class Item implements AutoCloseable {

        /**
         * 原来的数据
         */
        V data;

        /**
         * 构造池对象, 需要手动添加队列中
         *
         * @param data 泛型对象
         */
        Item(@NonNull V data) {
            this.data = data;
        }

        /**
         * 池对象使用完需要手动釋放
         */
        @Override
        public void close() {
            XPool.this.offer(this);
        }

        /**
         * 获取封装的数据
         *
         * @return 封装的数据
         */
        public V getData() {
            return this.data;
        }

        /**
         * 重新设置封装的数据
         *
         * @param data 新的数据
         */
        public void setData(V data) {
            this.data = data;
        }

    }
}
