/*
 * Serializable one-argument action with no result, so lambdas can be serialized.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 消费者函数1T-空
 */
@FunctionalInterface
public interface XConsumer<T> extends Serializable {
    void accept(T p);
}
