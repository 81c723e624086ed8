/*
 * Matching helpers for the package: isSetValue and isMatchAll test keys and values against query
 * maps, while select, filter and map apply an optional callback. A null callback makes select and
 * filter answer TRUE and map return the value unchanged, so callers can leave any of them unset.
 */
package org.fenvelio.xcommon.struct;

import java.util.Map;
import java.util.Set;

import org.fenvelio.xcommon.function.XFunction2;

class Util {
    static boolean isSetValue(Set<Object> setKey, Map<Object, Object> mapQuery, Object k, Object v) {
        // A key outside setKey is rejected; a missing or null query value lets any value pass,
        // otherwise both sides become strings and the query must be a substring, so "abc" with
        // "bc" passes.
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
        return func == null ? Boolean.TRUE : func.apply(k, v);
    }

    static <V> Boolean filter(V v, Integer i, XFunction2<V, Integer, Boolean> func) {
        return func == null ? Boolean.TRUE : func.apply(v, i);
    }

    static Object map(Object k, Object v, XFunction2<Object, Object, Object> map) {
        return map == null ? v : map.apply(k, v);
    }

    /**
     * 是否匹配
     * <pre>
     * {@code
     * 相等
     *"v".equals("v")           true
     *"v".equals("V")           false
     *2.0.equals(3)             false

     *null null true
     *"v" null false
     *null "v" false

     *期望含有
     *"aqqe" "a" true
     *"aqqe" "q" true
     *"ae"   "q" false
     * }
     * </pre>
     */
    static boolean isMatch(Object v, Object vQuery) {
        if (v == null && vQuery == null) return true;
        if (v == null) return false;

        // A String query is tested by containment only against a String value; any other value
        // must have exactly the same text. Non-string queries use equals, so Integer 2 and Long 2
        // differ.
        if (vQuery instanceof String) {
            String value = XClas.toStr(v);
            String valueQuery = XClas.toStr(vQuery);
            if (v instanceof String) return value.contains(valueQuery);
            else return value.equals(valueQuery);
        } else return v.equals(vQuery);
    }

    /**
     * 是否全部匹配
     */
    static boolean isMatchAll(Map<?, ?> map, Map<?, ?> mapQuery) {
        for (Map.Entry<?, ?> entry : mapQuery.entrySet()) {
            Object key = entry.getKey();
            Object valueQuery = entry.getValue();

            // containsKey comes first, so a key mapped to null can match a null query while an
            // absent key fails; an empty query map matches anything.
            if (!map.containsKey(key)) return false;

            Object value = map.get(key);
            if (!isMatch(value, valueQuery)) return false;
        }
        return true;
    }
}
