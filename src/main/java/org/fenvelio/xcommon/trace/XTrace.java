/*
 * Captures one stack frame at construction and exposes its class, file, line and method.
 */
package org.fenvelio.xcommon.trace;

import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.struct.XClas;

public final class XTrace {
	@Getter
	StackTraceElement trace;

	/**
	 * Index 0 selects the constructor's caller; an index past the stack depth throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public XTrace(@NonNull Integer index) {
		// skip this constructor's own frame
		trace = new Throwable().getStackTrace()[index + 1];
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

	public String toString() {
		return file() + ":" + line();
	}
}
