/*
 * Lock striping: get maps any object's hashCode onto one of 128 fixed monitors for callers to
 * synchronize on, so objects with the same hash share a lock.
 */
package org.fenvelio.xcommon.concurrent;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.fenvelio.xcommon.system.X;

/**
 * 分段锁, 按对象的hash取得固定数量锁中的一个
 *
 */
public final class XLock {

    /**
     * map锁数
     */
    static final int NUM_LOCK = 128;

    /**
     * 全局map锁
     */
    final Map<Integer, Object> mapLock;

    {
        // 初始化锁
        this.mapLock = new HashMap<>();
        X.repeat(NUM_LOCK, i -> {
            this.mapLock.put(i, new Object());
        });
    }

    /**
     * 获取对象对应的锁
     *
     * @param obj 加锁对象
     * @return 分锁对应锁
     */
    public Object get(@NonNull Object obj) {
        var code = obj.hashCode();
        // hash值可能为负或大于锁数, 故取绝对值后取模
        code = Math.abs(code);
        // Example: a hash of -300 becomes 300, giving key 44. Integer.MIN_VALUE stays negative
        // under abs, but its remainder by 128 is 0, which is still a valid key.
        final var key = code % NUM_LOCK;
        return this.mapLock.get(key);
    }
}
