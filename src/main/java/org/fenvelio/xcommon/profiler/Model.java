/*
 * A process-wide singleton that lazily creates Prometheus counters, gauges and summaries,
 * registers them with the default registry and caches them under the service name plus a
 * caller-given name. Concurrent callers asking for the same name get the same metric. createObj
 * builds registration names for objects, numbering objects that share a name. The caches, the
 * gauge schedule and the per-name counts are exposed to package code through getters.
 */
package org.fenvelio.xcommon.profiler;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.NonNull;

import org.fenvelio.xcommon.app.XApp;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.str.XStr;

public final class Model {
  /**
   * Computed once, when the singleton is built.
   */
  private final String nameService = XStr.toSnakeFromKebab(XApp.getName());
  private final Map<String, Counter> mapCounter = new ConcurrentHashMap<>();
  private final Map<String, Gauge> mapGauge = new ConcurrentHashMap<>();
  private final Map<String, Summary> mapSummary = new ConcurrentHashMap<>();
  private final XSchedule scheduleGauge = new XSchedule();
  private final transient Map<String, Integer> mapNumObject = new HashMap<>();

  private Model() {
  }

  public static Model getInst() {
    return Model.Holder.INST;
  }

  private String buildNameMetric(@NonNull String nameProfiler) {
    // For service "order_api" and name "hits" this gives "order_api:hits".
    return nameService + ":" + nameProfiler;
  }

  public <V> V getMetric(
    @NonNull String name,
    @NonNull Map<String, V> mapMetric,
    @NonNull Function<String, V> buildMetric
  ) {
    String nameMetric = buildNameMetric(name);
    // The unlocked check skips the lock for metrics that already exist. The second check inside
    // the lock stops two threads from building and registering the same name, which the Prometheus
    // registry would reject.
    if (!mapMetric.containsKey(nameMetric)) {
      synchronized (mapMetric) {
        if (!mapMetric.containsKey(nameMetric)) {
          V metric = buildMetric.apply(nameMetric);
          mapMetric.put(nameMetric, metric);
        }
      }
    }

    // Entries are never removed, so this is the cached metric.
    return mapMetric.get(nameMetric);
  }

  Counter getCounter(@NonNull String name) {
    return getMetric(
      name,
      mapCounter,
      nameMetric -> Counter.build()
        .name(nameMetric)
        .help("x")
        .register()
    );
  }

  Gauge getGauge(@NonNull String name) {
    return getMetric(
      name,
      mapGauge,
      nameMetric -> Gauge.build()
        .name(nameMetric)
        .help("x")
        .register()
    );
  }

  Summary getSummary(@NonNull String name) {
    return getMetric(
      name,
      mapSummary,
      nameMetric -> Summary.build()
        .name(nameMetric)
        .help("x")
        .register()
    );
  }

  XProfilerObj createObj(@NonNull Object obj) {
    // The lock is needed because the map is a plain HashMap and the read-then-increment must be
    // atomic.
    synchronized (mapNumObject) {
      String nameCls = obj.getClass()
        .getSimpleName();
      String name = XObj.fromObject(obj)
        .getStr("name");
      // Numbering is per name, not per class. The first "db" object of class DataSource gets
      // "data_source:db:0", and the next one named "db" gets suffix 1.
      Integer numObject = mapNumObject.getOrDefault(name, 0);
      String idObject = numObject.toString();
      String nameClsSnakeCase = XStr.toSnakeFromPascal(nameCls);
      String nameRegister = String.join(
        ":",
        nameClsSnakeCase,
        name,
        idObject
      );

      mapNumObject.put(name, ++numObject);
      return new XProfilerObj(nameRegister);
    }
  }

  String getNameService() {
    return nameService;
  }

  Map<String, Counter> getMapCounter() {
    return mapCounter;
  }

  Map<String, Gauge> getMapGauge() {
    return mapGauge;
  }

  Map<String, Summary> getMapSummary() {
    return mapSummary;
  }

  XSchedule getScheduleGauge() {
    return scheduleGauge;
  }

  Map<String, Integer> getMapNumObject() {
    return mapNumObject;
  }

  /**
   * Class initialization creates the instance on the first getInst call and makes that creation
   * thread-safe.
   */
  private static class Holder {
    public static final Model INST = new Model();
  }
}
