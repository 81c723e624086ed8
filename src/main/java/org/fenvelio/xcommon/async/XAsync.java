package org.fenvelio.xcommon.async;

import lombok.NonNull;
import lombok.val;

import org.fenvelio.xcommon.function.XRunnable;
import org.fenvelio.xcommon.function.XSupplier;

public final class XAsync {

    /**
     * Runs func on a new thread. The result goes into slot 0 of an array shared with the future,
     * since the lambda cannot assign a local, and a throw into slot 1. Anything other than
     * XRunnable or XSupplier runs nothing.
     */
    static XAsyncFuture run(@NonNull Object func) {
        val arrRes = new Object[]{null, null};
        val thread = new Thread(() -> {
            try {
                if (func instanceof XRunnable) {
                    ((XRunnable) func).run();
                }
                if (func instanceof XSupplier<?>) {
                    arrRes[0] = ((XSupplier<?>) func).get();
                }
            } catch (RuntimeException | Error e) {
                arrRes[1] = e;
                throw e;
            }
        });
        thread.start();
        return new XAsyncFuture(thread, arrRes);
    }

    public static XAsyncFuture run(@NonNull XRunnable func) {
        // The cast to Object routes to the dispatcher above instead of back into this overload.
        return run((Object) func);
    }

    public static XAsyncFuture run(@NonNull XSupplier<?> func) {
        return run((Object) func);
    }
}
