/*
 * Captures one stack frame at construction and exposes its class, file, line and method.
 */
package org.fenvelio.xcommon.system;

import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.struct.XClas;

public final class XTrace {

    @Getter
    StackTraceElement trace;

    public XTrace(@NonNull Integer level) {
        // Index 0 is this constructor, so level 0 gives its caller and level 1 the caller's
        // caller.
        trace = new Throwable().getStackTrace()[level + 1];
    }

    public Class<?> cls() {
        return XClas.getClassByName(trace.getClassName());
    }

    public String file() {
        return trace.getFileName();
    }

    public Integer line() {
        return trace.getLineNumber();
    }

    public String method() {
        return trace.getMethodName();
    }

    @Override
    public String toString() {
        return file() + ":" + line();
    }
}
