/*
 * Static helpers over java.util.Map: a null-or-empty check, iteration through the project's
 * two-argument consumer, ordered lookup of values by a key list, and swapping keys with values.
 * Lists and maps returned are new ArrayList or HashMap instances, so later changes to them leave
 * the input map alone.
 */
package org.fenvelio.xcommon.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XConsumer2;

public final class XMap {

    /**映射是否为空*/
    public static boolean isEmpty(Map<?, ?> map) {
        // A null map counts as empty, so callers need no separate null check first.
        return map == null || map.isEmpty();
    }

    /**遍历映射*/
    public static <K, V> void forEach(@NonNull Map<K, V> map, @NonNull XConsumer2<K, V> func) {
        map.forEach(func::accept);
    }

    /**按键的顺序取值, 缺少的键取null*/
    public static <K, V> List<V> lsValueByKey(@NonNull Map<K, V> map, @NonNull List<K> lsKey) {
        List<V> lsValue = new ArrayList<>();
        // Example: map {a=1} with keys [a, b, a] gives [1, null, 1]; the result always has one
        // entry per key, duplicates repeat, and a key mapped to null looks the same as a missing
        // key.
        lsKey.forEach(key -> lsValue.add(map.get(key)));
        return lsValue;
    }

    /**键值互换, 值重复时后者覆盖前者*/
    public static <K, V> Map<V, K> reverse(@NonNull Map<K, V> map) {
        Map<V, K> mapReverse = new HashMap<>();
        // The source map's iteration order decides which key survives a duplicate value; for a
        // HashMap source that order is unspecified.
        map.forEach((k, v) -> mapReverse.put(v, k));
        return mapReverse;
    }
}
