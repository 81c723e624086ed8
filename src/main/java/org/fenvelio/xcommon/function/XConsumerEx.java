/*
 * Serializable one-argument action whose body may throw any Throwable, checked included.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

//扩展消费者1

/**
 * 异常扩展消费者函数1T-空
 */
@FunctionalInterface
public interface XConsumerEx<T> extends Serializable {
    void accept(T p) throws Throwable;
}
