/*
 * Runs tasks on a scheduled thread pool at a fixed rate, with a fixed delay between runs, or daily
 * or hourly at a clock time. Every constructor ends in initPool, either directly with a thread
 * count (one by default) or through init, which reads the count and a test flag from a config. The
 * day and hour methods work out the milliseconds until the next matching time, then hand off to
 * rate with a one-day or one-hour period. Each task is wrapped so a thrown error is logged and
 * rethrown, which stops that task's later runs. Callers get an inner Future, and close shuts the
 * pool and waits.
 */
package org.fenvelio.xcommon.concurrent;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.val;

import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;

@Getter
final public class XSchedule implements AutoCloseable {
    String name;

    Integer numThread;
    Boolean isTest;

    @Getter(AccessLevel.NONE)
    ScheduledExecutorService service;

    /**
     * Sets the thread count and creates the scheduled pool; since every constructor reaches here,
     * service is set after construction.
     */
    public void initPool(@NonNull Integer numThread) {
        this.numThread = numThread;

        service = Executors.newScheduledThreadPool(numThread);
    }

    void init(@NonNull XConfig config) {
        this.name = config.checkNamePrefix("xschedule_");
        config.checkKeyValid("num_thread", "is_test");

        this.numThread = config.getInt("num_thread");
        // is_test defaults to false and only makes day and hour print their computed initial
        // delay.
        this.isTest = config.getBool("is_test", false);

        initPool(this.numThread);
    }

    public XSchedule(@NonNull String name) {
        this.init(new XConfig("xschedule_" + name));
    }

    public XSchedule(@NonNull XConfig config) {
        this.init(config);
    }

    /**
     * Leaves name and isTest null; the Boolean.TRUE.equals checks treat a null isTest as false.
     */
    public XSchedule() {
        this.initPool(1);
    }

    public XSchedule(@NonNull Integer numThread) {
        this.initPool(numThread);
    }

    /**
     * The cast holds because Executors.newScheduledThreadPool returns a
     * ScheduledThreadPoolExecutor; the count includes periodic tasks waiting for their next run.
     */
    public int sizeQueue() {
        ScheduledThreadPoolExecutor poolThread = (ScheduledThreadPoolExecutor) service;
        return poolThread.getQueue().size();
    }

    @Override
    public void close() {
        this.close(Long.MAX_VALUE);
    }

    public void close(@NonNull Number msWait) {
        try {
            // After shutdown, the executor's default policy cancels periodic tasks, so
            // awaitTermination returns once running executions end.
            service.shutdown();

            boolean isTerminate = service.awaitTermination(msWait.longValue(), TimeUnit.MILLISECONDS);
            if (!isTerminate) {
                throw XError.init("Schedule close fail");
            }
        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }

    final public class Future {
        ScheduledFuture<?> future;

        Future(@NonNull ScheduledFuture<?> future) {
            this.future = future;
        }

        /**
         * A periodic task never completes normally, so this blocks until it is cancelled
         * (CancellationException, not caught here) or a run throws (ExecutionException, wrapped).
         */
        public <V> V get() {
            try {
                return XClas.cast(future.get());
            } catch (InterruptedException e) {
                throw XError.init(e);
            } catch (ExecutionException e) {
                throw XError.init(e);
            }
        }

        public boolean isDone() {
            return future.isDone();
        }

        public boolean isCancel() {
            return future.isCancelled();
        }

        /**
         * Not interrupting lets a run in progress finish while later runs are stopped.
         */
        public boolean cancel() {
            return this.cancel(false);
        }

        public boolean cancel(@NonNull Boolean interrupt) {
            return future.cancel(interrupt);
        }
    }

    public Future rate(@NonNull Param param) {
        XError.checkFieldNull(param, "func", "msPeriod");

        Number msPeriod = param.getMsPeriod();
        Number msDelayInit = param.getMsDelayInit();
        // No initial delay means the first run starts at once.
        if (msDelayInit == null) {
            msDelayInit = 0L;
        }

        val func = param.getFunc();

        // Fixed rate times each start from the first one; if a run overruns its period, the next
        // starts late, and runs never overlap.
        return new Future(service.scheduleAtFixedRate(
                () -> {
                    try {
                        func.run();
                    } catch(Throwable e) {
                        X.log(e);
                        // Rethrowing makes the executor suppress later runs and complete the
                        // future with this error.
                        throw e;
                    }
                },
                msDelayInit.longValue(), msPeriod.longValue(), TimeUnit.MILLISECONDS));
    }

    /**
     * The first run waits one period, e.g. 1000 gives runs at 1000, 2000, 3000 ms.
     */
    public Future rate(@NonNull Number msPeriod, @NonNull Runnable func) {
        Long msPeriodLong = msPeriod.longValue();
        return this.rate(Param.builder().msPeriod(msPeriodLong).msDelayInit(msPeriodLong).func(func).build());
    }

    public Future delay(@NonNull Param param) {
        XError.checkFieldNull(param, "func", "msDelay");

        Runnable func = param.func;
        Number msDelay = param.msDelay;
        Number msDelayInit = param.msDelayInit;

        if (msDelayInit == null) {
            msDelayInit = 0L;
        }

        // Fixed delay counts from the end of one run, e.g. delay 500 and a 200 ms run give starts
        // at 0, 700, 1400 ms.
        return new Future(service.scheduleWithFixedDelay(
                () -> {
                    try {
                        func.run();
                    } catch(Throwable e) {
                        X.log(e);
                        throw e;
                    }
                },
                msDelayInit.longValue(), msDelay.longValue(), TimeUnit.MILLISECONDS));
    }

    public Future delay(@NonNull Number msDelay, @NonNull Runnable func) {
        Long msDelayLong = msDelay.longValue();
        return this.delay(Param.builder().msDelay(msDelayLong).msDelayInit(msDelayLong).func(func).build());
    }

    /**
     * Hour is required; minute and second default to 0.
     */
    public Future day(@NonNull Param param) {
        XError.checkFieldNull(param, "func", "hour");

        ZonedDateTime now = ZonedDateTime.now();

        Number hr = param.getHour();
        Number min = param.getMinute();
        if (min == null) {
            min = 0;
        }
        Number sec = param.getSecond();
        if (sec == null) {
            sec = 0;
        }

        // Hour, minute or second out of range makes with* throw DateTimeException; nanoseconds are
        // kept from now.
        ZonedDateTime nextRun = now.withHour(hr.intValue()).withMinute(min.intValue()).withSecond(sec.intValue());
        // A time already passed today moves to tomorrow, e.g. at 14:30 an hour of 9 gives 09:00
        // tomorrow, 18.5 h away; an exact match gives a delay of 0.
        if(now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusDays(1);
        }

        Duration duration = Duration.between(now, nextRun);
        // getSeconds drops any sub-second part before scaling by XTime.MS_SEC.
        long msDelayInit = duration.getSeconds() * XTime.MS_SEC;
        if (Boolean.TRUE.equals(isTest)) {
            X.console(msDelayInit);
        }

        val func = param.getFunc();

        // The period is fixed elapsed time, so later runs do not re-read the clock.
        return this.rate(Param.builder().msPeriod(XTime.MS_DAY).msDelayInit(msDelayInit).func(func).build());
    }

    public Future day(@NonNull Number hour, @NonNull Runnable func) {
        return this.day(Param.builder().hour(hour).func(func).build());
    }

    public Future day(@NonNull Number hour, @NonNull Number minute, @NonNull Runnable func) {
        return this.day(Param.builder().hour(hour).minute(minute).func(func).build());
    }

    public Future hour(@NonNull Param param) {
        ZoneId zone = ZoneId.systemDefault();
        XError.checkFieldNull(param, "func", "minute");

        ZonedDateTime now = ZonedDateTime.now();

        Number min = param.getMinute();
        Number sec = param.getSecond();
        if (sec == null) {
            sec = 0;
        }

        // At 10:50 a minute of 15 gives 10:15, already past, so the next line moves it to 11:15,
        // 25 minutes away.
        ZonedDateTime nextRun = now.withMinute(min.intValue()).withSecond(sec.intValue());
        if(now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusHours(1);
        }

        Duration duration = Duration.between(now, nextRun);
        long msDelayInit = duration.getSeconds() * XTime.MS_SEC;
        if (Boolean.TRUE.equals(isTest)) {
            X.console(msDelayInit);
        }

        val func = param.getFunc();

        return this.rate(Param.builder().msPeriod(XTime.MS_HR).msDelayInit(msDelayInit).func(func).build());
    }

    public Future hour(@NonNull Integer minute, Runnable func) {
        return this.hour(Param.builder().minute(minute).func(func).build());
    }

    /**
     * Options for every scheduling method; rate reads msPeriod and msDelayInit, delay reads
     * msDelay and msDelayInit, day reads hour, minute and second, hour reads minute and second,
     * and each ignores the rest.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Builder
    @Getter
    static final public class Param {
        Runnable func;

        Number hour;
        Number minute;
        Number second;

        Number msPeriod;
        Number msDelay;
        Number msDelayInit;
    }
}
