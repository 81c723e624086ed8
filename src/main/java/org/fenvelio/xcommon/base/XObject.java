/*
 * Base class that gives subclasses a JSON string form, reflective field-by-field equality and a
 * matching hash. equals pairs fields by name and compares their values through XClas.equal.
 * hashCode sums one term per field, so field order never changes the result.
 */
package org.fenvelio.xcommon.base;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.fenvelio.xcommon.format.XJson;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.system.XError;

/**
 * 所有自定义类的基类
 *
 */
public abstract class XObject implements Serializable {

    /**
     * 序列化输出
     *
     * @return 对象序列化后的字符串
     */
    @Override
    public String toString() {
        return XJson.toStr(this);
    }

    /**
     * 是否等值
     *
     * @param other 检查等值的对象
     * @return 是否等值
     */
    @Override
    public boolean equals(Object other) {
        try {
            // Identity shortcut; it also skips the reflective field scan.
            if (other == this) {
                return true;
            }
            if (!(other instanceof XObject)) {
                return false;
            }
            // This object's fields are indexed by name while the other's are walked as a list, so
            // the two classes are never compared directly; only field names and values decide the
            // result.
            final var mapField = XClas.getMapField(getClass());
            final var lsField = XClas.getLsField(other.getClass());
            // Different field counts mean different shapes, so it returns false before any value
            // is read.
            if (mapField.size() != lsField.size()) {
                return false;
            }
            for (var field : lsField) {
                final var key = field.getName();
                if (!mapField.containsKey(key)) {
                    return false;
                }
                // Each value is read through the field object belonging to its own class, then
                // compared with XClas.equal.
                if (XClas.equal(mapField.get(key).get(this), field.get(other))) {
                    continue;
                }
                return false;
            }
            return true;
        } catch (IllegalAccessException ex) {
            // IllegalAccessException is checked, so it is wrapped by XError and rethrown.
            throw XError.init(ex);
        }
    }

    /**
     * 与equals一致的哈希值: 字段名与值, 集合、数组与映射只计字段名, 因为equals逐个比较其元素
     *
     * @return 哈希值
     */
    @Override
    public int hashCode() {
        var hash = 0;
        // Addition is commutative, so the order in which fields are listed does not matter.
        for (var field : XClas.getLsField(getClass())) {
            final Object value = XClas.get(this, field);
            // Example: a null field named id adds "id".hashCode() ^ 0, which is just
            // "id".hashCode().
            hash += field.getName().hashCode() ^ (value == null || value instanceof Collection
                    || value instanceof Map || XClas.isArr(value) ? 0 : value.hashCode());
        }
        return hash;
    }
}
