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
     * Blocks until the thread ends. Join makes the thread's writes to arrRes visible here. A
     * runnable yields null; a throw of func is thrown here.
     */
    public <V> V get() {
        try {
            thread.join();
            if (arrRes[1] != null) throw XError.init(arrRes[1]);
            return XClas.cast(arrRes[0]);
        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }
}
