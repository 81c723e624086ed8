/*
 * Wraps a ScheduledExecutorService that runs tasks once a day, once an hour, at a fixed rate or
 * with a fixed delay. daily and hourly work out the wait until the next wall-clock target in the
 * Asia/Ho_Chi_Minh zone and pass it to rate as the initial delay, with a period of XTime.MS_DAY or
 * XTime.MS_HR. rate and delay wrap each task so that a failure is logged before it is rethrown.
 * Every constructor creates the pool through initPool, and close shuts it down and waits for it.
 */
package org.fenvelio.xcommon.schedule;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.time.XTime;
import org.fenvelio.xcommon.x.X;

public final class XSchedule implements AutoCloseable {
    //=========================================================================

    String name;

    Integer numThread;

    /**
     * Assigned only in initPool by Executors.newScheduledThreadPool, which is what allows the cast
     * in sizeQueue.
     */
    ScheduledExecutorService service;

    //=========================================================================

    public XSchedule(@NonNull String name) {
        this.init(new XConfig(name));
    }

    public XSchedule(@NonNull XConfig config) {
        this.init(config);
    }

    void init(@NonNull XConfig config) {
        this.name = config.getName();
        // initPool's @NonNull rejects a null numThread with NullPointerException.
        this.numThread = config.getInt("numThread");

        this.initPool(this.numThread);
    }

    //=========================================================================

    public XSchedule() {
        this.initPool(1);
    }

    public XSchedule(@NonNull Integer numThread) {
        this.initPool(numThread);
    }

    public void initPool(@NonNull Integer numThread) {
        this.numThread = numThread;
        // numThread is the core pool size; a negative value makes the factory throw
        // IllegalArgumentException.
        this.service = Executors.newScheduledThreadPool(numThread);
    }

    //=========================================================================

    static final String ID_ZONE_VN_HCM = "Asia/Ho_Chi_Minh";

    //=========================================================================

    public int sizeQueue() {
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) this.service;
        // Counts tasks waiting for their next run; a task that is executing at this moment is not
        // in the queue.
        return pool.getQueue().size();
    }

    @Override
    public void close() {
        // A wait of Long.MAX_VALUE milliseconds is effectively unbounded.
        this.close(Long.MAX_VALUE);
    }

    public void close(@NonNull Number msWait) {
        try {
            // Under the executor's default policy, shutdown cancels the periodic tasks from rate
            // and delay, so close waits only for executions already running.
            service.shutdown();

            // A false result means the time ran out with tasks still active, and this is raised as
            // an error.
            if (!service.awaitTermination(msWait.longValue(), TimeUnit.MILLISECONDS)) {
                throw XError.init("Schedule close fail");
            }
        } catch (InterruptedException e) {
            throw XError.init(e);
        }
    }

    //=========================================================================

    public XScheduleFuture daily(@NonNull Number hour, @NonNull Runnable func) {
        return daily(XScheduleParam.builder()
                .hour(hour)
                .func(func)
                .build());
    }

    public XScheduleFuture daily(@NonNull XScheduleParam param) {
        XError.checkFieldNull(param, "func", "hour");

        // All wall-clock arithmetic uses this zone, not the JVM default zone.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(XSchedule.ID_ZONE_VN_HCM));

        Number hr = param.getHour();

        Number min = param.getMinute();
        if (min == null) min = 0;

        Number sec = param.getSecond();
        if (sec == null) sec = 0;

        // Only hour, minute and second are replaced, so nanoseconds stay those of now. An hour
        // outside 0-23 or a minute or second outside 0-59 makes these calls throw
        // DateTimeException.
        ZonedDateTime nextRun = now.withHour(hr.intValue()).withMinute(min.intValue()).withSecond(sec.intValue());
        // Example: now 14:30:10 with hour 9 gives 09:00:00 today, which is already past, so the
        // next run is 09:00:00 tomorrow, 66590 s away. An exact match gives a delay of 0.
        if (now.compareTo(nextRun) > 0) nextRun = nextRun.plusDays(1);

        Duration duration = Duration.between(now, nextRun);
        // getSeconds drops any fraction of a second, and the value is scaled to milliseconds by
        // XTime.MS_SEC below.
        long initialDelay = duration.getSeconds();

        Runnable func = param.getFunc();

        // The period is counted from the first run, so later runs follow elapsed time rather than
        // the wall clock.
        XScheduleFuture sf = rate(XScheduleParam.builder()
                .msPeriod(XTime.MS_DAY)
                .msDelayInit(initialDelay * XTime.MS_SEC)
                .func(func)
                .build());

        return sf;
    }

    //=========================================================================

    public XScheduleFuture hourly(@NonNull Integer minute, Runnable func) {
        return hourly(XScheduleParam.builder()
                .minute(minute)
                .func(func)
                .build());
    }

    public XScheduleFuture hourly(@NonNull XScheduleParam param) {
        XError.checkFieldNull(param, "func", "minute");

        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(XSchedule.ID_ZONE_VN_HCM));

        Number min = param.getMinute();

        Number sec = param.getSecond();
        if (sec == null) sec = 0;

        ZonedDateTime nextRun = now.withMinute(min.intValue()).withSecond(sec.intValue());
        // Example: now 10:45:20 with minute 30 gives 10:30:00, which is already past, so the next
        // run is 11:30:00, 2680 s away.
        if (now.compareTo(nextRun) > 0) nextRun = nextRun.plusHours(1);

        Duration duration = Duration.between(now, nextRun);
        long initialDelay = duration.getSeconds();

        Runnable func = param.getFunc();

        XScheduleFuture sf = rate(XScheduleParam.builder()
                .msPeriod(XTime.MS_HR)
                .msDelayInit(initialDelay * XTime.MS_SEC)
                .func(func)
                .build());

        return sf;
    }

    //=========================================================================

    public XScheduleFuture rate(@NonNull Number msPeriod, @NonNull Runnable func) {
        return rate(XScheduleParam.builder()
                .msPeriod(msPeriod.longValue())
                .func(func)
                .build());
    }

    public XScheduleFuture rate(@NonNull XScheduleParam param) {
        XError.checkFieldNull(param, "func", "msPeriod");

        Number msPeriod = param.getMsPeriod();
        Number msDelayInit = param.getMsDelayInit();
        // Without msDelayInit, the first run starts immediately.
        if (msDelayInit == null) msDelayInit = 0L;

        Runnable func = param.getFunc();

        // Runs start msPeriod apart, counted from the first start, and never overlap: an
        // overrunning run delays the next one. A period that is not positive makes the executor
        // throw IllegalArgumentException.
        ScheduledFuture<?>
                sf = service.scheduleAtFixedRate(
                () -> {
                    try {
                        func.run();
                    } catch (Throwable th) {
                        X.log(th);
                        // By the executor's contract, a thrown exception stops all later runs of
                        // this task.
                        throw th;
                    }
                },
                msDelayInit.longValue(),
                msPeriod.longValue(),
                TimeUnit.MILLISECONDS);

        return new XScheduleFuture(sf);
    }

    //=========================================================================

    public XScheduleFuture delay(@NonNull Number msDelay, @NonNull Runnable func) {
        return delay(XScheduleParam.builder()
                .msDelay(msDelay.longValue())
                .func(func)
                .build());
    }

    public XScheduleFuture delay(@NonNull XScheduleParam param) {
        XError.checkFieldNull(param, "func", "msDelay");

        Runnable func = param.getFunc();
        Number msDelay = param.getMsDelay();
        Number msDelayInit = param.getMsDelayInit();
        if (msDelayInit == null) msDelayInit = 0L;

        // Unlike rate, the msDelay gap is measured from the end of one run to the start of the
        // next, so slow runs push the schedule back.
        ScheduledFuture<?> sf = service.scheduleWithFixedDelay(
                () -> {
                    try {
                        func.run();
                    } catch (Throwable th) {
                        X.log(th);
                        throw th;
                    }
                },
                msDelayInit.longValue(),
                msDelay.longValue(),
                TimeUnit.MILLISECONDS);

        return new XScheduleFuture(sf);
    }

    //=========================================================================

}
