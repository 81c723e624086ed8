/*
 * Serializable no-argument action without result, a Runnable counterpart that can be serialized.
 */
package org.fenvelio.xcommon.function;

import java.io.Serializable;

/**
 * 执行型函数0空-空
 */
@FunctionalInterface
public interface XRunnable extends Serializable {
    void run();
}
