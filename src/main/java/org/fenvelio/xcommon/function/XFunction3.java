/*
 * Serializable three-argument function returning a value; lambdas of it can be serialized.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 返回型函数3T1-T2-T3-R
 */
@FunctionalInterface
public interface XFunction3<T1, T2, T3, R> extends Serializable {
    R apply(T1 p1, T2 p2, T3 p3);
}
