/*
 * Serializable no-argument producer of a value whose body may throw any Throwable.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

//扩展供应者

/**
 * 异常扩展返回型函数0空-R
 */
@FunctionalInterface
public interface XSupplierEx<R> extends Serializable {
    R get() throws Throwable;
}
