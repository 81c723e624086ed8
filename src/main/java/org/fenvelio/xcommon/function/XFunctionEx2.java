/*
 * Serializable two-argument function returning a value, allowed to throw any Throwable at all.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

//扩展函数2

/**
 * 异常扩展函数2T1-T2-R
 */
@FunctionalInterface
public interface XFunctionEx2<T1, T2, R> extends Serializable {
    R apply(T1 p1, T2 p2) throws Throwable;
}
