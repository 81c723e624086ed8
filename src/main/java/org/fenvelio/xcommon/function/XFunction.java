/*
 * Serializable one-argument function returning a value; lambdas of it can be serialized.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 返回型函数1T-R
 */
@FunctionalInterface
public interface XFunction<T, R> extends Serializable {
    R apply(T p);
}
