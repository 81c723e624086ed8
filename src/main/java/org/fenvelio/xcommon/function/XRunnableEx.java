/*
 * Serializable no-argument action without result whose body may throw any Throwable.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 异常扩展函数0空-空
 */
@FunctionalInterface
public interface XRunnableEx extends Serializable {
    void run() throws Throwable;
}
