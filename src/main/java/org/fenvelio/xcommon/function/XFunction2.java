/*
 * Serializable two-argument function returning a value; lambdas of it can be serialized.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 返回型函数2T1-T2-R
 */
@FunctionalInterface
public interface XFunction2<T1, T2, R> extends Serializable {
    R apply(T1 p1, T2 p2);
}
