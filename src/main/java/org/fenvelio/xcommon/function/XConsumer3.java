/*
 * Serializable three-argument action with no result, usable as a serializable lambda.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

//消费者3

/**
 * 消费者函数3T1-T2-T3-空
 */
@FunctionalInterface
public interface XConsumer3<T1, T2, T3> extends Serializable {
    void accept(T1 p1, T2 p2, T3 p3);
}
