package org.fenvelio.xcommon.async;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.error.XError;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class XAsyncFuture {

    final Thread thread;
    final Object[] arrRes;

    public boolean isAlive() {
        return thread.isAlive();
    }

    public boolean isInterrupt() {
        return thread.isInterrupted();
    }

    /**
     * Blocks until the thread ends. Join makes the thread's write to arrRes[0] visible here. A
     * runnable yields null.
     */
    public <V> V get() {
        try {
            thread.join();
            return XClas.cast(arrRes[0]);
        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }
}
