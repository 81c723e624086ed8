/*
 * Turns the non-private static int-compatible fields declared on the concrete subclass into an id
 * and name registry, built by reflection once per instance. Names are upper-cased, so lookups by
 * name ignore case. The loop fills lists and maps, and the later steps rebuild the derived views
 * from mapIdName. Everything is then wrapped unmodifiable, and the getters return those views.
 * getName falls back to nameDefault for unknown ids.
 */
package org.fenvelio.xcommon.base;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.fenvelio.xcommon.struct.XMap;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.system.XError;

/**
 * 将子类中非private的static int常量映射为ID和名称, 适用于整理常量, 避免字符串硬编写
 *
 */
public abstract class XType implements Serializable {

    /**
     * 默认名称
     */
    String nameDefault;

    /**
     * ID列表
     */
    List<Integer> lsId;

    /**
     * 名称列表
     */
    List<String> lsName;

    /**
     * ID集合
     */
    Set<Integer> setId;

    /**
     * 名称集合
     */
    Set<String> setName;

    /**
     * ID名称映射
     */
    Map<Integer, String> mapIdName;

    /**
     * 名称ID映射
     */
    Map<String, Integer> mapNameId;

    /**
     * 初始化
     */
    protected XType() {
        // nameDefault stays null on this path. The class's static fields are already initialized
        // by the time an instance is constructed, so init can read them.
        init();
    }

    /**
     * 初始化
     *
     * @param nameDefault 默认名称
     */
    protected XType(@NonNull String nameDefault) {
        super();
        // Assigned before init, although init itself never reads nameDefault.
        this.nameDefault = nameDefault;
        init();
    }

    /**
     * 自动初始化
     */
    void init() {
        this.mapIdName = new HashMap<>();
        this.mapNameId = new HashMap<>();
        this.lsId = new ArrayList<>();
        this.lsName = new ArrayList<>();
        // Only fields declared directly on the runtime class are scanned, not inherited ones.
        // Reflection returns them in no guaranteed order, and lsId follows that order.
        XSeq.forEach(getClass().getDeclaredFields(), field -> {
            try {
                // Synthetic fields added by the compiler are skipped so they never become
                // constants.
                if (field.isSynthetic()) {
                    return;
                }
                final var typeModifier = field.getModifiers();
                if (!Modifier.isStatic(typeModifier)) {
                    return;
                }
                if (Modifier.isPrivate(typeModifier)) {
                    return;
                }
                // Lets package-private and protected fields be read even when this base class sits
                // in another package.
                field.setAccessible(true);
                var name = field.getName();
                name = name.toUpperCase();
                // Field.getInt widens byte, short and char to int. Fields of other types throw
                // IllegalArgumentException, and the catch below drops them.
                final var id = field.getInt(null);
                // A repeated id overwrites the earlier name in mapIdName, while lsId keeps one
                // entry per field.
                this.mapIdName.put(id, name);
                this.mapNameId.put(name, id);
                this.lsId.add(id);
                this.lsName.add(name);
            } catch (IllegalArgumentException ex) {
                // 非int类型的字段忽略
            } catch (IllegalAccessException ex) {
                // Access failure is unexpected after setAccessible, so it is wrapped and rethrown
                // instead of being ignored.
                throw XError.init(ex);
            }
        });
        // 重新初始化
        this.lsName = XMap.lsValueByKey(this.mapIdName, this.lsId);
        this.setId = new HashSet<>(this.lsId);
        this.setName = new HashSet<>(this.lsName);
        // The name-to-id map built in the loop is replaced by one derived from mapIdName, so both
        // maps stay consistent with each other.
        this.mapNameId = XMap.reverse(this.mapIdName);
        // 设为不可修改
        this.lsId = Collections.unmodifiableList(this.lsId);
        this.lsName = Collections.unmodifiableList(this.lsName);
        this.setId = Collections.unmodifiableSet(this.setId);
        this.setName = Collections.unmodifiableSet(this.setName);
        this.mapIdName = Collections.unmodifiableMap(this.mapIdName);
        this.mapNameId = Collections.unmodifiableMap(this.mapNameId);
    }

    /**
     * 通过名称取得ID
     *
     * @param name 名称
     * @return 不在返回null
     */
    public Integer getId(@NonNull String name) {
        // Stored names are upper-case, so a constant RED = 2 is found by getId("red") and
        // getId("Red") alike. A miss returns null. toUpperCase uses the default locale.
        final var nameUpperCase = name.toUpperCase();
        return this.mapNameId.get(nameUpperCase);
    }

    /**
     * 通过ID取得ID的名称
     *
     * @param id 类型id
     * @return id对应的名称, 不存在返回默认名称
     */
    public String getName(@NonNull Integer id) {
        // An unknown id yields nameDefault, which is null when the no-argument constructor was
        // used.
        return this.mapIdName.getOrDefault(id, nameDefault);
    }

    /**
     * 获取默认名称
     *
     * @return 默认名称, 未设置时为null
     */
    public String getNameDefault() {
        return nameDefault;
    }

    /**
     * 获取ID列表
     *
     * @return 类型ID列表, 不可修改
     */
    public List<Integer> getLsId() {
        return lsId;
    }

    /**
     * 获取名称列表
     *
     * @return 与ID列表顺序对应的类型名称, 不可修改
     */
    public List<String> getLsName() {
        return lsName;
    }

    /**
     * 获取ID集合
     *
     * @return 类型ID集合, 不可修改
     */
    public Set<Integer> getSetId() {
        return setId;
    }

    /**
     * 获取名称集合
     *
     * @return 该类型名称集合, 不可修改
     */
    public Set<String> getSetName() {
        return setName;
    }

    /**
     * 获取ID名称的映射
     *
     * @return 该类型ID名称映射, 不可修改
     */
    public Map<Integer, String> getMapIdName() {
        return mapIdName;
    }

    /**
     * 获取名称到ID的映射
     *
     * @return 该类型名称ID映射, 不可修改
     */
    public Map<String, Integer> getMapNameId() {
        return mapNameId;
    }
}
