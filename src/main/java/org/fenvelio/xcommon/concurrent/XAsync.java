/*
 * Runs an XRunnable or XSupplier on a new thread and returns a Future handle for it. The worker
 * and the caller share a two-slot array: slot 0 holds the supplier's result and slot 1 holds a
 * thrown RuntimeException or Error. Future.get joins the thread before reading either slot.
 */
package org.fenvelio.xcommon.concurrent;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XRunnable;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.system.XError;

/**
 * 实现异步的接口
 *
 */
public final class XAsync {

    /**
     * 异步句柄, 可查询是否执行完毕并获取结果
     */
    public static final class Future {

        /**
         * thread
         */
        Thread thread;

        /**
         * 结果列表, 存入arr[0], 异常存入arr[1]
         */
        Object[] arrRes;

        /**
         * 该异步是否存活
         *
         * @return 存活为true反则false
         */
        public boolean isAlive() {
            // Reflects only whether the worker thread is still running. A finished or failed task
            // both report false.
            return this.thread.isAlive();
        }

        /**
         * 是否被中断
         *
         * @return 线程被中断为true反则false
         */
        public boolean isInterrupt() {
            // Reports only the thread's interrupt flag, not whether the task failed.
            return this.thread.isInterrupted();
        }

        /**
         * 等待执行结束并获取执行结果, XRunnable的结果为null
         *
         * @param <V> 执行结果类型
         * @return 执行结果
         */
        public <V> V get() {
            try {
                // join blocks until the worker ends. It also makes the worker's writes to arrRes
                // visible to this thread.
                this.thread.join();
                if (this.arrRes[1] != null) {
                    // A failure inside the task is rethrown on the calling thread, wrapped by
                    // XError.
                    throw XError.init(this.arrRes[1]);
                }
                // For an XRunnable, slot 0 is never written, so the result is null.
                return XClas.cast(this.arrRes[0]);
            } catch (InterruptedException ex) {
                throw XError.init(ex);
            }
        }

        /**
         * 异步句柄
         *
         * @param thread 线程
         * @param arrRes 返回值
         */
        Future(Thread thread, Object[] arrRes) {
            super();
            this.thread = thread;
            this.arrRes = arrRes;
        }
    }

    /**
     * 运行XRunnable或XSupplier
     *
     * @param func 异步函数
     * @return 异步句柄
     */
    static Future run(@NonNull Object func) {
        // Slot 0 is the result and slot 1 the exception, both null until the worker writes them.
        final var arrRes = new Object[] { null, null };
        final var thread = new Thread(() -> {
            try {
                // The two checks are independent: an object implementing both interfaces is run
                // and then asked for a value.
                if (func instanceof XRunnable) {
                    ((XRunnable) func).run();
                }
                if (func instanceof XSupplier) {
                    arrRes[0] = ((XSupplier) func).get();
                }
            } catch (RuntimeException | Error ex) {
                arrRes[1] = ex;
                // The exception is recorded for Future.get and also rethrown, so the worker thread
                // still terminates with it.
                throw ex;
            }
        });
        // The task starts immediately; the Future is only a handle to it.
        thread.start();
        return new Future(thread, arrRes);
    }

    /**
     * 运行XRunnable
     *
     * @param func 异步函数
     * @return 异步句柄
     */
    public static Future run(@NonNull XRunnable func) {
        // The cast selects the package-private Object overload instead of recursing into this
        // method.
        return run((Object) func);
    }

    /**
     * 运行XSupplier
     *
     * @param func 异步函数
     * @return 异步句柄
     */
    public static Future run(@NonNull XSupplier<?> func) {
        return run((Object) func);
    }
}
