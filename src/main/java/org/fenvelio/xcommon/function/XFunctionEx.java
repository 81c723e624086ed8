/*
 * Serializable one-argument function returning a value, allowed to throw any Throwable.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 异常扩展函数1T-R
 */
@FunctionalInterface
public interface XFunctionEx<T, R> extends Serializable {
    R apply(T p) throws Throwable;
}
