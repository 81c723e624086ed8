/*
 * Serializable no-argument producer of a value; lambdas of it can be serialized.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 返回型函数0空-R
 */
@FunctionalInterface
public interface XSupplier<R> extends Serializable {
    R get();
}
