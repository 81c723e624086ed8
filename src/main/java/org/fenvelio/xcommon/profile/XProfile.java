package org.fenvelio.xcommon.profile;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;
import io.prometheus.client.exporter.HTTPServer;
import io.prometheus.client.hotspot.DefaultExports;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

import org.fenvelio.xcommon.application.XApp;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.convert.XCvt;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.log.XLog;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.schedule.XScheduleFuture;
import org.fenvelio.xcommon.schedule.XScheduleParam;
import org.fenvelio.xcommon.string.XStr;

/**
 * The class <code>{@link XProfile}</code> Metric manager
 */
@SuppressWarnings("CollectionDeclaredAsConcreteClass")
public final class XProfile {

    /**
     * Logger
     */
    static final transient XLog logger = new XLog();

    /**
     * Name service
     */
    static String nameService;

    /**
     * Address IP
     */
    static String ip;

    /**
     * Port
     */
    static Integer port;

    /**
     * Quantity counter
     */
    static final transient Map<String, Counter> mapCounter = new ConcurrentHashMap<>();

    /**
     * Quantity gauge
     */
    static final transient Map<String, Gauge> mapGauge = new ConcurrentHashMap<>();

    /**
     * Quantity summary
     */
    static final transient Map<String, Summary> mapSummary = new ConcurrentHashMap<>();

    /**
     * Scheduler for gauge
     */
    static final transient XSchedule scheduleGauge = new XSchedule();

    /**
     * Quantity object
     */
    static final transient Map<String, Integer> mapNumObject = new HashMap<>();

    /**
     * Static initialize this class object
     */
    static {

        // Try catch logic
        try {

            // Get name service
            nameService = XStr.toSnakeFromKebab(XApp.getName());
            // Hyphens left after the case conversion become underscores, because Prometheus metric
            // names allow only letters, digits, underscores and colons.
            nameService = normName(nameService);

            // Init config of profile
            final XConfig config = new XConfig(XApp.getBranch());

            // Get default metric
            DefaultExports.initialize();

            // Get data host
            final String host = config.getStr("host");
            // The host must be "ip:port"; without a colon, index 1 throws, which the catch only
            // logs, leaving ip and port null.
            final String[] arrPartHost = host.split(":");
            ip = arrPartHost[0];
            port = XCvt.toInt(arrPartHost[1]);

            // Log info starting
            logger.info(config.getKeyConf() + " starting at " + host);

            // Start http server
            //noinspection resource
            new HTTPServer(ip, port);

            // Log info started
            logger.info(config.getKeyConf() + " started successfully at " + host);
        } catch (Throwable e) {

            // Logging error
            logger.error(e);
        }
    }

    /**
     * Norm name
     *
     * @param name name is required
     * @return string
     */
    static String normName(String name) {

        // Norm name
        final String nameNorm = name.replace('-', '_');

        // Return name norm
        return nameNorm;
    }

    /**
     * Gets metric
     *
     * @param name       name is required
     * @param mapMetric  map metric is required
     * @param buildMetric build metric is required
     * @param <V>        type of metric
     * @return metric
     */
    @SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter", "unchecked"})
    static <V> V getMetric(@NonNull String name, @NonNull Map<String, V> mapMetric, @NonNull XFunction<String, V> buildMetric) {

        // Norm name
        String nameMetric = nameService + ":" + name;
        // The service name prefixes every metric, e.g. service "my_app" and name "req-count" give
        // "my_app:req_count".
        nameMetric = normName(nameMetric);

        // Get metric
        V metric;
        if (mapMetric.containsKey(nameMetric)) {
            metric = mapMetric.get(nameMetric);
        } else {
            // Only one thread may build and register a given name, since registering the same name
            // twice in the default registry throws.
            synchronized (mapMetric) {
                // This is checked again because another thread may have registered the name while
                // this one waited for the lock.
                if (!mapMetric.containsKey(nameMetric)) {
                    metric = buildMetric.apply(nameMetric);
                    mapMetric.put(nameMetric, metric);
                } else {
                    metric = mapMetric.get(nameMetric);
                }
            }
        }

        // Return metric
        return metric;
    }

    /**
     * Gets metric counter
     *
     * @param name name is required metric
     * @return metric counter
     */
    static Counter getMetricCounter(@NonNull String name) {

        // Get metric
        final Counter metric = getMetric(name, mapCounter, k -> Counter.build().name(k).help("x").register());

        // Return not null
        return metric;
    }

    /**
     * Gets metric gauge
     *
     * @param name name is required
     * @return metric gauge
     */
    static Gauge getMetricGauge(@NonNull String name) {

        // Get metric
        final Gauge metric = getMetric(name, mapGauge, k -> Gauge.build().name(k).help("x").register());

        // Return metric
        return metric;
    }

    /**
     * Gets metric summary
     *
     * @param name is required
     * @return metric of summary
     */
    static Summary getMetricSummary(@NonNull String name) {

        // Gets metric
        final Summary metric = getMetric(name, mapSummary, k -> Summary.build().name(k).help("x").register());

        // Return metric
        return metric;
    }

    /**
     * Create object helper counting
     *
     * @param config config is required
     * @return profile
     * @see #createObj(Class, String)
     */
    public static XProfileObj createObj(@NonNull XConfig config) {

        // Create profile
        final XProfileObj obj = createObj(config.getCls(), config.getName());

        // Return profile
        return obj;
    }

    /**
     * Create object helper counting
     *
     * @param cls  cls is required
     * @param name name is required
     * @return profile
     */
    public static XProfileObj createObj(@NonNull Class<?> cls, @NonNull String name) {

        // Create profile
        XProfileObj obj;

        // Synchronize logic
        synchronized (mapNumObject) {
            // Norm key
            final String nameCls = cls.getSimpleName();
            // The registered name is "class:name:n", where n counts earlier objects with the same
            // normalized name, from 0.
            final String nameClsSnakeCase = XStr.toSnakeFromPascal(nameCls);
            final String nameNorm = normName(name);

            // Get Number object
            Integer numObject = mapNumObject.getOrDefault(nameNorm, 0);
            // For example, class Worker with name "job-a" gives "worker:job_a:0" on the first call
            // and "worker:job_a:1" on the next.
            final String nameRegister = XStr.join(":", nameClsSnakeCase, nameNorm, numObject);

            // Counting number
            numObject += 1;
            // The count is keyed by name only, so different classes that use the same name share
            // one sequence.
            mapNumObject.put(nameNorm, numObject);

            // Profile
            obj = new XProfileObj(nameRegister);
        }

        // Return profile
        return obj;
    }

    /**
     * Gets for counter
     *
     * @param name name is required
     * @return the value of counter
     */
    public static double getCounter(@NonNull String name) {

        // Get counter
        final double result = getMetricCounter(name).get();

        // Return result
        return result;
    }

    /**
     * Increase for counter
     *
     * @param name name is required
     */
    public static void incCounter(@NonNull String name) {
        // A plain call adds exactly one.
        incCounter(name, 1D);
    }

    /**
     * Increase for counter
     *
     * @param name  name is required
     * @param value value is required
     */
    public static void incCounter(@NonNull String name, @NonNull Double value) {
        // Prometheus counters reject negative amounts with IllegalArgumentException; use a gauge
        // for values that go down.
        getMetricCounter(name).inc(value);
    }

    /**
     * Gets for gauge
     *
     * @param name name is required
     * @return value of gauge
     */
    public static double getGauge(@NonNull String name) {

        // Get metric
        final double result = getMetricGauge(name).get();

        // Return result
        return result;
    }

    /**
     * Sets for gauge
     *
     * @param name  name is required
     * @param value value is required
     */
    public static void setGauge(@NonNull String name, @NonNull Double value) {
        // This replaces the current value outright, unlike incGauge and decGauge, which adjust it.
        getMetricGauge(name).set(value);
    }

    /**
     * Plus one for gauge
     *
     * @param name name is required
     */
    public static void incGauge(@NonNull String name) {
        incGauge(name, 1D);
    }

    /**
     * Plus for gauge
     *
     * @param name  name is required
     * @param value value is required
     */
    public static void incGauge(@NonNull String name, @NonNull Double value) {
        getMetricGauge(name).inc(value);
    }

    /**
     * Subtract one for gauge
     *
     * @param name name is required
     */
    public static void decGauge(@NonNull String name) {
        decGauge(name, 1D);
    }

    /**
     * Subtract for gauge
     *
     * @param name  name is required
     * @param value value is required
     */
    public static void decGauge(@NonNull String name, @NonNull Double value) {
        getMetricGauge(name).dec(value);
    }

    /**
     * Gets start timer for summary
     *
     * @param name name is required
     * @return timer for this metric
     */
    public static XProfileTimer getTimer(@NonNull String name) {

        // Get metric
        final Summary metric = getMetricSummary(name);

        // Get timer
        final Summary.Timer timer = metric.startTimer();

        // Create progile timer
        final XProfileTimer profileTimer = new XProfileTimer(timer);

        // Return progile timer
        return profileTimer;
    }

    /**
     * Schedule for gauge
     *
     * @param name is required
     * @param func func is required
     * @return schedule future
     * @see XSchedule#scheduleAtFixedRate(XScheduleParam)
     */
    public static XScheduleFuture scheduleGauge(@NonNull String name, @NonNull XSupplier<Number> func) {
        // The supplier is polled every 1000 ms and its value is copied into the gauge; a null
        // return throws inside the task.
        final XScheduleParam param = XScheduleParam
                .builder()
                .func(() -> setGauge(name, func.get().doubleValue()))
                .msPeriod(1000L)
                .build();

        // All gauge polls share one scheduler, and the returned future is the only handle to this
        // task.
        final XScheduleFuture e = scheduleGauge.scheduleAtFixedRate(param);

        return e;
    }

    /**
     * Gets name service of profile
     *
     * @return name server
     */
    public static String getNameService() {
        // This is null if reading the application name failed during static setup.
        return nameService;
    }

    /**
     * Gets ip of profile
     *
     * @return ip
     */
    public static String getIp() {
        // This is null when static setup failed before the host was parsed.
        return ip;
    }

    /**
     * Gets port of profile
     *
     * @return port
     */
    public static Integer getPort() {
        // This is null when static setup failed before the host was parsed or the port converted.
        return port;
    }
}
