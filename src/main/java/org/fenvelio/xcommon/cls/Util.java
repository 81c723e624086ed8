/*
 * Static helpers for key/value queries. A null callback means accept everything, or keep the value
 * unchanged. A String query value is compared as text, by substring when the value itself is a
 * String.
 */
package org.fenvelio.xcommon.cls;

import java.util.Map;
import java.util.Set;

import org.fenvelio.xcommon.function.XFunction2;
import org.fenvelio.xcommon.struct.XClas;

class Util {
    /**
     * True only when k is in setKey and, if mapQuery holds a non-null value for k, the XClas.toStr
     * text of v contains the text of that query value. A missing or null query value accepts any
     * v.
     */
    static boolean isSetValue(Set<Object> setKey, Map<Object, Object> mapQuery, Object k, Object v) {
        if (!setKey.contains(k)) return false;
        Object vQuery = mapQuery.get(k);
        if (vQuery != null) {
            String value = XClas.toStr(v);
            String valueQuery = XClas.toStr(vQuery);
            if (!value.contains(valueQuery)) return false;
        }
        return true;
    }

    static <K, V> Boolean select(K k, V v, XFunction2<K, V, Boolean> func) {
        return func == null ? true : func.apply(k, v);
    }

    static <V> Boolean filter(V v, Integer i, XFunction2<V, Integer, Boolean> func) {
        return func == null ? true : func.apply(v, i);
    }

    static Object map(Object k, Object v, XFunction2<Object, Object, Object> map) {
        return map == null ? v : map.apply(k, v);
    }

    /**
     * Two nulls match, and a null value never matches a non-null query. For example, a String
     * value "abc" matches the query "b" by containment, while a non-String value needs its text to
     * equal the query text exactly.
     */
    static boolean isMatch(Object v, Object vQuery) {
        if (v == null && vQuery == null) return true;
        if (v == null) return false;
        if (vQuery instanceof String) {
            String value = XClas.toStr(v);
            String valueQuery = XClas.toStr(vQuery);
            if (v instanceof String) return value.contains(valueQuery);
            return value.equals(valueQuery);
        }
        return v.equals(vQuery);
    }

    /**
     * Each query key must be present in map (a key mapped to null still counts) and its value must
     * pass isMatch. An empty mapQuery therefore matches any map.
     */
    static boolean isMatchAll(Map<?, ?> map, Map<?, ?> mapQuery) {
        for (Map.Entry<?, ?> entry : mapQuery.entrySet()) {
            Object key = entry.getKey();
            Object valueQuery = entry.getValue();
            if (!map.containsKey(key)) return false;
            Object value = map.get(key);
            if (!isMatch(value, valueQuery)) return false;
        }
        return true;
    }
}
