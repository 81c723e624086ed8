/*
 * Serializable two-argument action whose body may throw any Throwable, checked included.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 异常扩展消费者函数2T1-T2-空
 */
@FunctionalInterface
public interface XConsumerEx2<T1, T2> extends Serializable {
    void accept(T1 p1, T2 p2) throws Throwable;
}
