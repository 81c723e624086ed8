package org.fenvelio.xcommon.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.format.XJson;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XMap;
import org.fenvelio.xcommon.system.XError;

/**
 * Map wrapper whose getters convert stored values to a requested type, falling back to a default.
 */
public final class XObj extends XObject {

  // ======== 字段.Map ========

  /** Map **/
  @Getter
  @Setter
  Map<Object, Object> map;

  // ======== 构造: 空实参 ========
  public XObj() {
    // LinkedHashMap keeps keys in insertion order.
    map = new LinkedHashMap<>();
  }

  // ======== 构造: Map ========
  public static XObj fromObject(Object obj) {

    if (obj == null) {
      return null;
    }

    // A string is parsed as JSON text into an XObj.
    if (obj instanceof String) {
      return XJson.fromStr((String) obj, XObj.class);
    }

    if (obj instanceof XObj || obj instanceof Map) {
      // Entries are copied into a new instance, so later puts or removes on the result leave the
      // source map unchanged.
      return new XObj().putAll(obj);
    }

    // Any other object is turned into JSON and parsed back, so the result holds its JSON fields as
    // entries.
    return fromObject(XJson.toStr(obj));
  }

  // ======== 是否为空 ========

  /**
   * 是否为空
   * 
   * @param obj
   * @return
   */
  public static boolean isEmpty(XObj obj) {

    if (obj == null) {
      return true;
    }

    if (XMap.isEmpty(obj.getMap())) {
      return true;
    }

    return false;
  }

  // ======== Set<K> keySet() ========
  public Set<Object> keySet() {
    return map.keySet();
  }

  // ======== Collection<V> values() ========
  public Collection<Object> values() {
    return map.values();
  }

  // ======== Set<Entry<K, V>> entrySet() ========
  public Set<Map.Entry<Object, Object>> entrySet() {
    return map.entrySet();
  }

  // ======== boolean containsKey(@NonNull Object key) ========
  public boolean containsKey(@NonNull Object key) {
    // True also for a key stored with a null value.
    return map.containsKey(key);
  }

  // ======== XObj remove(@NonNull Object key) ========
  public XObj remove(@NonNull Object key) {
    map.remove(key);
    return this; 
  }

  // ======== XObj put(@NonNull Object key, Object value) ========
  public XObj put(@NonNull Object key, Object value) {
    // Returns this so calls can be chained.
    map.put(key, value);
    return this; 
  }

  // ======== XObj putAll(@NonNull XObj or Map) ========
  public XObj putAll(@NonNull Object obj) {

    if (obj instanceof XObj) {
      // An XObj is handled by copying its inner map.
      return putAll(((XObj) obj).getMap());
    }

    if (obj instanceof Map) {
      Map<Object, Object> mapCast = XClas.cast(obj);
      map.putAll(mapCast);
      return this;
    }

    // Only XObj and Map are accepted; anything else throws.
    throw XError.createClassInvalid(obj);
  }

  // ======== Object get(@NonNull Object key) ========
  public Object get(@NonNull Object key) {
    return get(key, null);
  }
  
  // ======== Object get(@NonNull Object key, Object def) ========
  public Object get(@NonNull Object key, Object def) {
    // def is returned only when the key is absent; a key stored with null yields null.
    return map.getOrDefault(key, def);
  }

  // ======== XObj getXObj(@NonNull Object key) ========
  public XObj getXObj(@NonNull Object key) {
    return getXObj(key, null);
  }
  
  // ======== XObj getXObj(@NonNull Object key, XObj def) ========
  public XObj getXObj(
      @NonNull Object key, XObj def) {

    // A missing key gives def; a present key whose value is null or not a map fails in putAll and
    // also gives def through the catch.
    if (!containsKey(key)) {
      return def;
    }

    try {
      
      Object value = get(key);
      // A stored XObj is returned as is, so changes to it show up in this object.
      if (value instanceof XObj) {
        return (XObj) value;
      }
      
      // A stored Map is copied, so changes to the result do not reach the stored map.
      return new XObj().putAll(get(key));
    }
    catch (Throwable e) {
      return def;
    }
  }

  // ======== String getStr(@NonNull Object key) ========
  public String getStr(@NonNull Object key) {
    return getStr(key, null);
  }
  
  // ======== String getStr(@NonNull Object key, String def) ========
  public String getStr(@NonNull Object key, String def) {
    return XClas.toStr(
        get(key), def
    );
  }

  // ======== Integer getInt(@NonNull Object key) ========
  public Integer getInt(@NonNull Object key) {
    return getInt(key, null);
  }
  
  // ======== Integer getInt(@NonNull Object key, Integer def) ========
  public Integer getInt(
      @NonNull Object key, Integer def) {
    return XClas.toInt(
        get(key), def
    );
  }

  // ======== Long getLong(@NonNull Object key) ========
  public Long getLong(@NonNull Object key) {
    return getLong(key, null);
  }
  
  // ======== Long getLong(@NonNull Object key, Long def) ========
  public Long getLong(
      @NonNull Object key, Long def) {
    return XClas.toLong(
        get(key), def
    );
  }

  // ======== Float getFloat(@NonNull Object key) ========
  public Float getFloat(@NonNull Object key) {
    return getFloat(key, null);
  }
  
  // ======== Float getFloat(@NonNull Object key, Float def) ========
  public Float getFloat(
      @NonNull Object key, Float def) {
    return XClas.toFloat(
        get(key), def
    );
  }

  // ======== Double getDouble(@NonNull Object key) ========
  public Double getDouble(@NonNull Object key) {
    return getDouble(key, null);
  }
  
  // ======== Double getDouble(@NonNull Object key, Double def) ========
  /**
   * 用法: obj.getDouble("key")
   * 
   * @param key
   * @param def
   * @return
   */
  public Double getDouble(
      @NonNull Object key, Double def) {
    return XClas.toDouble(
        get(key), def
    );
  }

  // ======== Boolean getBool(@NonNull Object key) ========
  public Boolean getBool(@NonNull Object key) {
    return getBool(key, null);
  }
  
  // ======== Boolean getBool(@NonNull Object key, Boolean def) ========
  public Boolean getBool(
      @NonNull Object key, Boolean def) {
    return XClas.toBool(
        get(key), def
    );
  }

  // ======== Timestamp getTimestamp(@NonNull Object key) ========
  public Timestamp getTimestamp(@NonNull Object key) {
    return getTimestamp(key, null);
  }
  
  // ======== Timestamp getTimestamp(@NonNull Object key, Timestamp def) ========
  public Timestamp getTimestamp(
      @NonNull Object key, Timestamp def) {
    return XClas.toTimestamp(
        get(key), def
    );
  }

  // ======== List<XObj> getLsXObj(@NonNull Object key) ========
  public List<XObj> getLsXObj(@NonNull Object key) {
    return getLsXObj(key, null);
  }
  
  // ======== List<XObj> getLsXObj(@NonNull Object key, List<XObj> def) ========
  public List<XObj> getLsXObj(
      @NonNull Object key, List<XObj> def) {
    
    // A missing key (forEach on null) or a value that is not a List ends in the catch and returns
    // def.
    try {
    
      @SuppressWarnings("unchecked")
      List<Object> lsValue = XClas.cast(get(key));
  
      List<XObj> lsData = new ArrayList<>();
      lsValue.forEach(value -> {
        
        try {
          
          // Null elements are skipped.
          if (value == null) {
            return;
          }
  
          // An element that is neither an XObj nor a Map throws here and is dropped by the empty
          // catch, so the result can be shorter than the stored list.
          lsData.add(
              new XObj().putAll(value)
          );
        }
        catch (Throwable e) {
        }
      });
  
      return lsData;
    }
    catch (Throwable e) {
      return def;
    }
  }

  // ======== List<String> getLsStr(@NonNull Object key) ========
  public List<String> getLsStr(@NonNull Object key) {
    return getLsStr(key, null);
  }
  
  // ======== List<String> getLsStr(@NonNull Object key, List<String> def) ========
  public List<String> getLsStr(
      @NonNull Object key, List<String> def) {
    return XClas.toLsStr(
        get(key), def
    );
  }

  // ======== List<Integer> getLsInt(@NonNull Object key) ========
  public List<Integer> getLsInt(@NonNull Object key) {
    return getLsInt(key, null);
  }
  
  // ======== List<Integer> getLsInt(@NonNull Object key, List<Integer> def) ========
  public List<Integer> getLsInt(
      @NonNull Object key, List<Integer> def) {
    return XClas.toLsInt(
        get(key), def
    );
  }

  // ======== List<Long> getLsLong(@NonNull Object key) ========
  public List<Long> getLsLong(@NonNull Object key) {
    return getLsLong(key, null);
  }
  
  // ======== List<Long> getLsLong(@NonNull Object key, List<Long> def) ========
  public List<Long> getLsLong(
      @NonNull Object key, List<Long> def) {
    return XClas.toLsLong(
        get(key), def
    );
  }

  // ======== List<Float> getLsFloat(@NonNull Object key) ========
  public List<Float> getLsFloat(@NonNull Object key) {
    return getLsFloat(key, null);
  }
  
  // ======== List<Float> getLsFloat(@NonNull Object key, List<Float> def) ========
  public List<Float> getLsFloat(
      @NonNull Object key, List<Float> def) {
    return XClas.toLsFloat(
        get(key), def
    );
  }

  // ======== List<Double> getLsDouble(@NonNull Object key) ========
  public List<Double> getLsDouble(@NonNull Object key) {
    return getLsDouble(key, null);
  }
  
  // ======== List<Double> getLsDouble(Object key, List<Double> def) ========
  public List<Double> getLsDouble(Object key, List<Double> def) {
    return XClas.toLsDouble(
        get(key), def
    );
  }

  // ======== Set<String> getSetStr(@NonNull Object key) ========
  public Set<String> getSetStr(@NonNull Object key) {
    return getSetStr(key, null);
  }
  
  // ======== Set<String> getSetStr(@NonNull Object key, Set<String> def) ========
  public Set<String> getSetStr(
      @NonNull Object key, Set<String> def) {
    return XClas.toSetStr(
        get(key), def
    );
  }

  // ======== Set<Integer> getSetInt(@NonNull Object key) ========
  public Set<Integer> getSetInt(@NonNull Object key) {
    return getSetInt(key, null);
  }
  
  // ======== Set<Integer> getSetInt(@NonNull Object key, Set<Integer> def) ========
  public Set<Integer> getSetInt(
      @NonNull Object key, Set<Integer> def) {
    return XClas.toSetInt(
        get(key), def
    );
  }

  // ======== Set<Long> getSetLong(@NonNull Object key) ========
  public Set<Long> getSetLong(@NonNull Object key) {
    return getSetLong(key, null);
  }
  
  // ======== Set<Long> getSetLong(@NonNull Object key, Set<Long> def) ========
  public Set<Long> getSetLong(
      @NonNull Object key, Set<Long> def) {
    return XClas.toSetLong(
        get(key), def
    );
  }

  // ======== Set<Float> getSetFloat(@NonNull Object key) ========
  public Set<Float> getSetFloat(@NonNull Object key) {
    return getSetFloat(key, null);
  }
  
  // ======== Set<Float> getSetFloat(@NonNull Object key, Set<Float> def) ========
  public Set<Float> getSetFloat(
      @NonNull Object key, Set<Float> def) {
    return XClas.toSetFloat(
        get(key), def
    );
  }

  // ======== Set<Double> getSetDouble(@NonNull Object key) ========
  public Set<Double> getSetDouble(@NonNull Object key) {
    return getSetDouble(key, null);
  }
  
  // ======== Set<Double> getSetDouble(@NonNull Object key, Set<Double> def) ========
  public Set<Double> getSetDouble(
      @NonNull Object key, Set<Double> def) {
    return XClas.toSetDouble(
        get(key), def
    );
  }
  
}
