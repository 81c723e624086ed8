/*
 * Serializable two-argument action with no result, usable as a serializable lambda.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

//消费者2

/**
 * 消费者函数2T1-T2-空
 */
@FunctionalInterface
public interface XConsumer2<T1, T2> extends Serializable {
    void accept(T1 p1, T2 p2);
}
