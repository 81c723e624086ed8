/*
 * Gives reflection helpers that inspect and compare values, read and write fields, and convert
 * loosely typed input into numbers, strings, lists and sets. The private traverse method is the
 * shared engine: it copies a value by its shape (collection, array, map, XObj or plain object),
 * and its select, filter and map hooks decide what is kept and how each child is rebuilt. clone,
 * filter and select each build those hooks and recurse through traverse, so nested data is handled
 * level by level. Field access goes through getLsField, which limits every field-based operation
 * to the non-static, non-transient, non-synthetic fields declared by the runtime class itself. The
 * toXxx converters never throw: any failure yields the caller's default.
 */
package org.fenvelio.xcommon.struct;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.function.XFunction2;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;

// 类
public final class XClas {

    /**
     * Separator for path keys in filter and select; only the first occurrence splits, so "a.b.c"
     * gives parent "a" and child key "b.c".
     */
    static final String puncSplit = ".";

    // 元素类型
    public static Class<?> getClassEle(@NonNull Object obj) {

        // For an array the declared component type is returned, so a String[] that holds only
        // nulls still reports String.
        if (isArr(obj)) {
            return obj.getClass().getComponentType();
        }
        else if (obj instanceof Iterable) {

            Iterable<?> seq = (Iterable<?>)obj;
            List<Class<?>> lsCls = XSeq.map(seq, Object::getClass);

            // Folds the runtime classes pairwise: all equal gives that class, any mismatch gives
            // Object. For [1, 2] the result is Integer; for [1, "a"] it is Object.
            return XSeq.reduce(lsCls, (c1, c2) -> c1 == c2 ? c1 : Object.class);
        }
        else if (obj instanceof Field) {

            Field field = (Field)obj;
            // The field must be declared with a parameterized type whose first argument is a plain
            // class, e.g. List<String> gives String; a raw or non-generic field fails the cast
            // with ClassCastException.
            ParameterizedType type = (ParameterizedType)field.getGenericType();

            return (Class<?>)type.getActualTypeArguments()[0];
        }
        else {
            throw XError.createClassInvalid(obj);
        }
    }

    // 获得类
    public static Class<?> getClassByName(@NonNull String name) {

        try {
            // The checked ClassNotFoundException is wrapped by XError.init, so callers get an
            // unchecked error instead of null.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw XError.init(e);
        }
    }

    public static Class<?> getClassIfNot(@NonNull Object obj) {

        // Lets every isXxx helper accept either an instance or a Class; a Class argument is tested
        // as itself, so is(String.class, Class.class) is false.
        if (obj instanceof Class) {
            return (Class<?>)obj;
        }
        else {
            return obj.getClass();
        }
    }

    // 是否指定某类
    public static Boolean is(@NonNull Object obj, @NonNull Class<?> cls) {

        // Subtypes match, e.g. is(new ArrayList<>(), Collection.class) is true; for primitives
        // isAssignableFrom matches only the same primitive, which is why the helpers below test
        // the boxed and primitive class separately.
        return cls.isAssignableFrom(getClassIfNot(obj));
    }

    // 是否基本类型
    public static Boolean isPrimitive(@NonNull Object obj) {

        return getClassIfNot(obj).isPrimitive();
    }

    // 是否简单类
    public static Boolean isSimple(@NonNull Object obj) {

        // 字符串
        if (isStr(obj)) {
            // The checks run in order and the first match returns true; only String (and
            // subclasses), the boxed or primitive numeric types, char and boolean count as simple,
            // so BigDecimal, Date and enums return false here.
            return true;
        }

        // 字符
        if (isChar(obj)) {
            return true;
        }

        // 字节
        if (isByte(obj)) {
            return true;
        }

        // 短整型
        if (isShort(obj)) {
            return true;
        }

        // 整型
        if (isInt(obj)) {
            return true;
        }

        // 长整型
        if (isLong(obj)) {
            return true;
        }

        // 浮点型
        if (isFloat(obj)) {
            return true;
        }

        // 双精度浮点型
        if (isDouble(obj)) {
            return true;
        }

        // 布尔类型
        if (isBool(obj)) {
            return true;
        }

        // 其他类型
        return false;
    }

    // 是否序列
    public static Boolean isSeq(@NonNull Object obj) {

        // A Map is not a Collection, so maps and XObj values are never sequences here; filter and
        // select rely on this to choose their per-element or per-key branch.
        return isColl(obj) || isArr(obj);
    }

    // 是否集合
    public static Boolean isColl(@NonNull Object obj) {

        return is(obj, Collection.class);
    }

    // 是否数组
    public static Boolean isArr(@NonNull Object obj) {

        return getClassIfNot(obj).isArray();
    }

    // 是否字符串
    public static Boolean isStr(@NonNull Object obj) {

        // 字符串类型
        Class<?> cls = getClassIfNot(obj);

        // getClassIfNot already returns a Class, and is() passes a Class through unchanged, so
        // this tests the runtime class of an instance or the given class.
        return is(cls, String.class);
    }

    // 是否字符
    public static Boolean isChar(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        // The second test covers a char.class argument, since autoboxing never turns a Class into
        // Character.class.
        return is(cls, Character.class) || is(cls, char.class);
    }

    // 是否字节
    public static Boolean isByte(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Byte.class) || is(cls, byte.class);
    }

    // 是否短整型
    public static Boolean isShort(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Short.class) || is(cls, short.class);
    }

    // 是否整型
    public static Boolean isInt(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Integer.class) || is(cls, int.class);
    }

    // 是否长整型
    public static Boolean isLong(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Long.class) || is(cls, long.class);
    }

    // 是否浮点型
    public static Boolean isFloat(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Float.class) || is(cls, float.class);
    }

    // 是否双精度浮点型
    public static Boolean isDouble(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Double.class) || is(cls, double.class);
    }

    // 是否布尔型
    public static Boolean isBool(@NonNull Object obj) {

        Class<?> cls = getClassIfNot(obj);

        return is(cls, Boolean.class) || is(cls, boolean.class);
    }

    // 判等
    public static boolean equal(Object obj1, Object obj2) {

        // 引用相同
        if (obj1 == obj2) {
            // Identity also covers both null, so equal(null, null) is true.
            return true;
        }

        // 对象为空, 必不相等
        if (obj1 == null || obj2 == null) {
            return false;
        }

        // 集合相等
        if (obj1 instanceof Collection && obj2 instanceof Collection) {

            // Comparison follows iteration order, so the lists [1, 2] and [2, 1] differ, and two
            // sets with equal members can compare false when their iteration orders differ.
            Collection<?> coll1 = (Collection<?>)obj1;
            Collection<?> coll2 = (Collection<?>)obj2;

            // 元素个数不等, 必不相等
            int size = coll1.size();
            if (size != coll2.size()) {
                return false;
            }

            Iterator<?> iter1 = coll1.iterator();
            Iterator<?> iter2 = coll2.iterator();
            for (int idx = 0; idx < size; idx++) {
                // Elements are compared with this same method, so nested collections, arrays and
                // maps are compared deeply.
                if (!equal(iter1.next(), iter2.next())) {
                    return false;
                }
            }

            return true;
        }

        // 数组相等
        if (isArr(obj1) && isArr(obj2)) {

            // 元素个数不等, 必不相等
            int size = Array.getLength(obj1);
            if (size != Array.getLength(obj2)) {
                return false;
            }

            for (int idx = 0; idx < size; idx++) {
                if (!equal(Array.get(obj1, idx), Array.get(obj2, idx))) {
                    return false;
                }
            }

            return true;
        }

        if (obj1 instanceof Map && obj2 instanceof Map) {

            Map<?, ?> map1 = (Map<?, ?>)obj1;
            Map<?, ?> map2 = (Map<?, ?>)obj2;

            Set<?> setKey1 = map1.keySet();
            Set<?> setKey2 = map2.keySet();
            // Keys are matched with the maps' own containment checks, while values are compared
            // deeply through equal.
            if (setKey1.size() != setKey2.size()) {
                return false;
            }

            for (Object key : setKey1) {
                if (!setKey2.contains(key)) {
                    return false;
                }
            }

            for (Object key : setKey2) {
                if (!map1.containsKey(key)) {
                    return false;
                }
                if (!equal(map1.get(key), map2.get(key))) {
                    return false;
                }
            }

            return true;
        }

        // 其他情形, 使用自定义判等方法
        return obj1.equals(obj2);
    }

    public static boolean set(@NonNull Object obj, @NonNull Object key, Object value) {

        try {
            // A String key is looked up only among fields declared by the runtime class, so
            // inherited fields are not found and the method returns false instead of throwing.
            if (key instanceof String) {
                Field field = obj.getClass().getDeclaredField((String)key);
                set(obj, field, value);
                return true;
            }
            else if (key instanceof Field) {
                Field field = (Field)key;

                // 使得字段可访问
                field.setAccessible(true);

                // 设置字段值
                field.set(obj, value);

                return true;
            }
            else {
                // Keys other than String or Field are rejected with an error; only a missing named
                // field returns false.
                throw XError.createClassInvalid(key);
            }
        }
        catch (NoSuchFieldException e) {
            return false;
        }
        catch (IllegalAccessException e) {
            throw XError.init(e);
        }
    }

    @SafeVarargs
    public static <V> Object call(@NonNull Object obj, @NonNull Object method, V... param) {

        try {
            // A String name is resolved through getMethod, which only finds a declared method
            // taking exactly one Object parameter; a Method is invoked directly with the varargs
            // array as its arguments.
            if (method instanceof String) {
                return call(obj, XClas.getMethod(obj, (String)method), param);
            }
            else if (method instanceof Method) {
                return ((Method)method).invoke(obj, (Object[])param);
            }
            else {
                throw XError.createClassInvalid(method);
            }
        }
        catch (IllegalAccessException e) {
            throw XError.init(e);
        }
        catch (InvocationTargetException e) {
            // Exceptions thrown inside the invoked method arrive wrapped in
            // InvocationTargetException and are rewrapped by XError.init.
            throw XError.init(e);
        }
    }

    public static Method getMethod(@NonNull Object obj, @NonNull String key) {

        try {
            // The parameter list is fixed to (Object), so traverse's lookup of "add" needs the
            // collection's runtime class to declare add(Object) itself.
            Method method = obj.getClass().getDeclaredMethod(key, Object.class);
            method.setAccessible(true);

            return method;
        }
        catch (NoSuchMethodException e) {
            throw XError.init(e);
        }
    }

    // 获得值
    public static <V> V get(@NonNull Object obj, @NonNull Object key) {

        try {
            // The same lookup rule as set applies; a missing field returns null, so a null result
            // does not distinguish a missing field from a field holding null.
            if (key instanceof String) {
                return get(obj, obj.getClass().getDeclaredField((String)key));
            }
            else if (key instanceof Field) {
                Field field = (Field)key;

                // 使得字段可访问
                field.setAccessible(true);

                // 返回字段值
                return cast(field.get(obj));
            }
            else {
                throw XError.createClassInvalid(key);
            }
        }
        catch (NoSuchFieldException e) {
            return null;
        }
        catch (IllegalAccessException e) {
            throw XError.init(e);
        }
    }

    // 获得属性列表
    public static List<Field> getLsField(@NonNull Class<?> cls) {

        // 返回结果
        List<Field> lsField = new ArrayList<>();

        // Only fields declared by cls itself are considered, so fields of superclasses are never
        // read, copied, filtered or selected by the methods built on this list.
        Field[] arrField = cls.getDeclaredFields();
        XSeq.forEach(arrField, field -> {

            // 过滤合成字段
            if (field.isSynthetic()) {
                return;
            }

            // 获得类型修饰符
            int typeModifier = field.getModifiers();

            // 过滤类字段
            if (Modifier.isStatic(typeModifier)) {
                return;
            }

            // 过滤瞬时字段
            if (Modifier.isTransient(typeModifier)) {
                return;
            }

            // 设置字段可访问
            field.setAccessible(true);

            // 添加列表字段
            lsField.add(field);
        });

        // Every returned field has already been made accessible, so callers may read and write
        // private fields without further setup.
        return lsField;
    }

    public static Map<String, Field> getMapField(@NonNull Class<?> cls) {

        // 返回结果
        Map<String, Field> map = new HashMap<>();

        // Field names are unique within one class, so no entry overwrites another.
        getLsField(cls).forEach(f -> {
            Field field = map.put(f.getName(), f);
        });

        return map;
    }

    // 获得对象键列表
    public static List<String> getLsKey(@NonNull Class<?> obj) {

        List<String> ls = new ArrayList<>();

        // Names come from the same filtered list as getLsValue, so static and transient fields are
        // absent from both.
        getLsField(obj).forEach(field -> {
            String ele = field.getName();
            ls.add(ele);
        });

        return ls;
    }

    // 获得对象值列表
    public static List<Object> getLsValue(@NonNull Object obj) {

        List<Object> ls = new ArrayList<>();

        // Values are read through get with a Field key, which never hits the missing-field path.
        getLsField(obj.getClass()).forEach(field -> {
            Object ele = XClas.get(obj, field);
            ls.add(ele);
        });

        return ls;
    }

    public static <V> V initArr(@NonNull Class<?> clsEle, @NonNull Integer size) {

        // The new array holds the element type's default values, e.g. zeros for int or nulls for
        // references.
        return cast(Array.newInstance(clsEle, size));
    }

    // 初始化对象
    public static <T> T init(@NonNull Class<T> cls) {

        try {
            // Any visibility of the no-argument constructor works because it is made accessible; a
            // class without one fails with a wrapped NoSuchMethodException.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);

            return constructor.newInstance();
        }
        catch (NoSuchMethodException e) {
            throw XError.init(e);
        }
        catch (InvocationTargetException e) {
            throw XError.init(e);
        }
        catch (InstantiationException e) {
            throw XError.init(e);
        }
        catch (IllegalAccessException e) {
            throw XError.init(e);
        }
    }

    public static <T> T initLike(T obj) {

        // Produces an empty instance shaped like obj: an array of the same component type and
        // length, or a fresh object from the no-argument constructor.
        if (obj == null) {
            return null;
        }

        Class<T> cls = cast(obj.getClass());
        if (isArr(cls)) {

            // An int[] of length 3 yields a new int[3] of zeros, which traverse then fills.
            int size = XSeq.size(obj);

            Class<?> clsEle = getClassEle(obj);

            return cast(initArr(clsEle, size));
        }
        else {
            return init(cls);
        }
    }

    // 转型
    public static <T> T cast(Object obj) {

        // The cast is unchecked, so a wrong target type surfaces as ClassCastException only where
        // the caller uses the result.
        T objCast = (T)obj;

        return objCast;
    }

    // 遍历
    static <T> T traverse(@NonNull TraverseParam<T> param) {

        // Each copying branch builds a new container and leaves the input unchanged; the hooks,
        // when set, are applied through Util.select, Util.filter and Util.map.
        T obj = param.getObj();
        if (obj == null) {
            return null;
        }

        Class<T> cls = cast(obj.getClass());
        // Strings, boxed and primitive numbers, characters, booleans and enum constants are
        // returned as the same instance, not copied. A Date or Timestamp, which has no no-argument
        // constructor, is copied by its own clone. Arrays and other objects go on to the branches
        // below.
        if (isSimple(cls) || obj instanceof Enum) {
            return obj;
        }
        if (obj instanceof Date) {
            return cast(((Date)obj).clone());
        }

        // select receives (key, value) for map entries and object fields; filter receives (value,
        // index) for sequence elements; map receives (key, value) and returns the new child, with
        // a null key for sequence elements.
        XFunction2<Object, Object, Boolean> select = param.getSelect();
        XFunction2<Object, Object, Object> map = param.getMap();
        XFunction2<Object, Integer, Boolean> filter = param.getFilter();

        // 集合
        if (isColl(cls)) {

            Iterable<?> coll = (Iterable<?>)obj;

            // The copy has the same runtime collection class, so it must have a no-argument
            // constructor.
            Iterable<?> collNew = initLike(coll);

            Method method = getMethod(obj, "add");
            // Elements kept by the filter are added in iteration order, each after passing through
            // the map hook.
            XSeq.forEach(XSeq.filter(coll, (v, i) -> Util.filter(v, i, filter)),
                         e -> call(collNew, method, Util.map(null, e, map)));

            return cast(collNew);
        }

        // 对象数组
        else if (is(cls, Object[].class)) {

            // This branch catches every reference-type array, since String[] and other object
            // arrays are assignable to Object[].
            Object[] arr = (Object[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            // Using the source's component type keeps a String[] a String[], so the mapped values
            // must fit it or the store fails with ArrayStoreException.
            Class<?> clsEle = getClassEle(obj);

            // The new array is sized to the filtered count, so its indices are contiguous: keeping
            // elements 0 and 2 of three puts them at 0 and 1.
            Object[] arrNew = (Object[])initArr(clsEle, ls.size());

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = Util.map(null, e, map);
            });

            return cast(arrNew);
        }

        // 基本数组
        else if (is(cls, byte[].class)) {

            byte[] arr = (byte[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            byte[] arrNew = new byte[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                // The mapped value is cast back to the element type, so the map hook must return a
                // boxed value of that primitive type; clone returns the same boxed value.
                arrNew[i] = (byte)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, short[].class)) {

            short[] arr = (short[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            short[] arrNew = new short[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (short)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, int[].class)) {

            int[] arr = (int[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            int[] arrNew = new int[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (int)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, long[].class)) {

            long[] arr = (long[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            long[] arrNew = new long[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (long)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, float[].class)) {

            float[] arr = (float[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            float[] arrNew = new float[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (float)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, double[].class)) {

            double[] arr = (double[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            double[] arrNew = new double[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (double)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, boolean[].class)) {

            boolean[] arr = (boolean[])obj;

            // 初始化数组
            List<?> ls = XSeq.filter(arr, (v, i) -> Util.filter(v, i, filter));

            boolean[] arrNew = new boolean[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (boolean)Util.map(null, e, map);
            });

            return cast(arrNew);
        }
        else if (is(cls, char[].class)) {

            char[] arr = (char[])obj;

            // 初始化数组
            List<Character> ls = new ArrayList<>();
            // For char[] the kept elements are gathered with an index loop that passes the same
            // (value, index) pair to Util.filter.
            for (int idx = 0; idx < arr.length; idx++) {
                if (Util.filter(arr[idx], idx, filter)) {
                    ls.add(arr[idx]);
                }
            }

            char[] arrNew = new char[ls.size()];

            XSeq.forEach(ls, (e, i) -> {
                arrNew[i] = (char)Util.map(null, e, map);
            });

            return cast(arrNew);
        }

        // 扩展对象
        else if (is(cls, XObj.class)) {

            // Only the XObj's inner map is copied, through the Map branch, then wrapped in a new
            // XObj.
            XObj objX = (XObj)obj;
            XObj objXNew = new XObj();

            objXNew.setMap(traverse(TraverseParam.<Map<Object, Object>>builder()
            .obj(objX.getMap())
            .select(select)
            .map(map)
            .filter(filter)
            .build()));

            return cast(objXNew);
        }

        // 映射
        else if (is(cls, Map.class)) {

            // The copy is always a HashMap, whatever the source map class; keys are reused and
            // only values go through the map hook.
            Map<Object, Object> m = cast(obj);
            Map<Object, Object> mNew = new HashMap<>();

            XMap.forEach(m, (k, v) -> {

                // The filter hook is not used for maps; only select decides which entries survive.
                if (!Util.select(k, v, select)) {
                    return;
                }

                mNew.put(k, Util.map(k, v, map));
            });

            return cast(mNew);
        }

        // 普通对象
        else {

            // Fields skipped by select are not copied, so they keep whatever the no-argument
            // constructor gave the new instance.
            T objNew = initLike(obj);

            getLsField(cls).forEach(field -> {

                // 键
                Object k = field.getName();

                // 值
                Object v = get(obj, field);

                if (!Util.select(k, v, select)) {
                    return;
                }

                set(objNew, field, Util.map(k, v, map));
            });

            return cast(objNew);
        }
    }

    public static <T> T clone(T obj) {

        // Each element, entry value or field value is cloned recursively, so the result is a deep
        // copy; strings, boxed numbers and enums are shared.
        return traverse(TraverseParam.<T>builder()
        .obj(obj)
        .map((k, v) -> { return clone(v); })
        .build());
    }

    // 过滤
    public static <T> T filter(T obj, XObj map) {

        // Delegates to the Map overload with the XObj's inner map as the query.
        return filter(obj, map.getMap());
    }

    @SuppressWarnings("unchecked")
    public static <T> T filter(T obj, Map<?, ?> mapQuery) {

        if (obj == null) {
            return null;
        }

        // An empty query returns the input itself, not a copy.
        if (XMap.isEmpty(mapQuery)) {
            return obj;
        }

        // 拆分键值
        Map<Object, Object> mapQueryParent = new HashMap<>();
        Map<Object, Map<String, Object>> mapMapQueryChild = new HashMap<>();
        // Splits the query into criteria for the current level and sub-queries for child keys;
        // e.g. {"name": "x", "items.kind": "k"} gives parent {"name": "x"} and child {"items":
        // {"kind": "k"}}.
        XMap.forEach(mapQuery, (k, v) -> {

            if (!(k instanceof String)) {
                mapQueryParent.put(k, v);
                return;
            }
            String key = (String)k;

            int idxSplit = key.indexOf(puncSplit);
            // A key with no separator, or one starting with it such as ".x", stays whole as a
            // current-level criterion.
            if (idxSplit <= 0) {
                mapQueryParent.put(key, v);
                return;
            }

            String keyParent = key.substring(0, idxSplit);
            Map<String, Object> mapChild = mapMapQueryChild.get(keyParent);
            if (mapChild == null) {
                mapChild = new HashMap<>();
                mapMapQueryChild.put(keyParent, mapChild);
            }

            String keyChild = key.substring(idxSplit + 1);
            mapChild.put(keyChild, v);
        });

        if (mapQueryParent.isEmpty() && mapMapQueryChild.isEmpty()) {
            return obj;
        }

        Class<T> cls = cast(obj.getClass());
        // For a sequence the current-level criteria decide which elements are kept, and each kept
        // element is then filtered again with the whole query.
        if (isSeq(cls)) {

            return traverse(TraverseParam.<T>builder()
            .obj(obj)
            .filter((v, i) -> {

                // Null elements and nested sequences are always kept; nested sequences are
                // filtered by the recursive call on each kept element.
                if (v == null) {
                    return true;
                }

                Class<?> clsEle = v.getClass();
                if (isSeq(clsEle)) {
                    return true;
                }

                else if (is(clsEle, XObj.class)) {
                    XObj objX = (XObj)v;
                    return Util.isMatchAll(objX.getMap(), mapQueryParent);
                }
                else if (is(clsEle, Map.class)) {
                    return Util.isMatchAll((Map<Object, Object>)v, mapQueryParent);
                }
                else {
                    Map<String, Field> mapField = getMapField(clsEle);

                    for (Map.Entry<?, ?> entry : mapQueryParent.entrySet()) {
                        Object key = entry.getKey();
                        Object valueQuery = entry.getValue();

                        // A criterion naming a field the element's class does not declare rejects
                        // the element.
                        if (!mapField.containsKey(key)) {
                            return false;
                        }

                        Field field = mapField.get(key);
                        Object value = get(v, field);

                        if (!Util.isMatch(value, valueQuery)) {
                            return false;
                        }
                    }

                    return true;
                }
            })
            .map((k, v) -> { return filter(v, mapQuery); })
            .build());
        }
        else {

            // For a single object only the child sub-queries are used: each field or map value is
            // filtered with the sub-query for its key, so with the example above "items" is
            // reduced to elements whose kind matches, and "name" is not tested on this object.
            return traverse(TraverseParam.<T>builder()
            .obj(obj)
            .map((k, v) -> { return filter(v, mapMapQueryChild.get(k)); })
            .build());
        }
    }

    // 选择
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <T, K> T select(T obj, K... seqKey) {

        // Duplicate keys collapse in the set before selection.
        return select(obj, (Iterable<K>)XSeq.newHashSet(seqKey));
    }

    @SuppressWarnings({ "unchecked", "unlikely-arg-type" })
    public static <T> T select(T obj, Iterable<?> seqKey) {

        if (obj == null) {
            return null;
        }

        // A null or empty key set means no selection, and the input itself is returned.
        if (seqKey == null) {
            return obj;
        }

        Set<?> setKey = XSeq.toSetIfNot(seqKey);
        if (setKey.isEmpty()) {
            return obj;
        }

        Class<T> cls = cast(obj.getClass());
        // Keys apply to the elements, not to the sequence, so each element is selected with the
        // same key set.
        if (isSeq(cls)) {

            return traverse(TraverseParam.<T>builder()
            .obj(obj)
            .map((k, v) -> { return select(v, setKey); })
            .build());
        }

        // 拆分键值
        Set<Object> setKeyParent = new HashSet<>();
        // The parent set holds every key as given, including dotted ones, plus the prefix of each
        // dotted key added below.
        setKeyParent.addAll(setKey);
        Map<Object, Set<String>> mapSetKeyChild = new HashMap<>();
        seqKey.forEach(k -> {
            if (!(k instanceof String)) {
                return;
            }
            String key = (String)k;

            int idxSplit = key.indexOf(puncSplit);
            // Keys without a separator after the first character have no child part, so their
            // value is kept whole.
            if (idxSplit <= 0) {
                return;
            }

            String keyParent = key.substring(0, idxSplit);
            Set<String> setKeyChild = mapSetKeyChild.get(keyParent);
            if (setKeyChild == null) {
                setKeyChild = new HashSet<>();
                mapSetKeyChild.put(keyParent, setKeyChild);
            }

            String keyChild = key.substring(idxSplit + 1);
            setKeyChild.add(keyChild);
        });
        // For keys {"id", "user.name"} the parent set gets "user", and "user" maps to the child
        // set {"name"}.
        setKeyParent.addAll(mapSetKeyChild.keySet());

        // Entries or fields not in the parent set are dropped; values of kept keys are narrowed by
        // their child set, and a key with no child set keeps its value unchanged.
        return traverse(TraverseParam.<T>builder()
        .obj(obj)
        .select((k, v) -> { return setKeyParent.contains(k); })
        .map((k, v) -> { return select(v, mapSetKeyChild.get(k)); })
        .build());
    }

    // 过滤选择
    @SafeVarargs
    public static <T, K> T filterSelect(T obj, XObj mapQuery, K... seqKey) {

        // Filtering runs before selection so criteria can test fields that the selection would
        // drop.
        return select(filter(obj, mapQuery), seqKey);
    }
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <T, K> T filterSelect(T obj, Map<?, ?> mapQuery, K... seqKey) {

        return select(filter(obj, mapQuery), seqKey);
    }

    public static <T, K> T filterSelect(T obj, XObj mapQuery, Iterable<K> seqKey) {

        return select(filter(obj, mapQuery), seqKey);
    }
    public static <T, K> T filterSelect(T obj, Map<?, ?> mapQuery, Iterable<K> seqKey) {

        return select(filter(obj, mapQuery), seqKey);
    }

    // 转为字符串
    public static String toStr(Object in) {

        return toStr(in, null);
    }

    public static String toStr(Object in, String def) {

        try {
            if (in == null) {
                return def;
            }

            // 时间戳
            else if (in instanceof Timestamp) {
                // The millisecond time is divided by XTime.MS_SEC with integer division, so any
                // remainder is truncated; toTimestamp multiplies by the same constant.
                return Long.toString(((Timestamp)in).getTime() / XTime.MS_SEC);
            }

            // 集合
            else if (in instanceof Collection) {
                // Elements are joined with commas using their toString; a null element throws
                // NullPointerException, which the outer catch turns into def.
                XStr.Joiner joiner = new XStr.Joiner(",");
                ((Collection<?>)in).forEach(e -> { joiner.add(e.toString()); });

                return joiner.toString();
            }

            // 对象数组
            else if (in instanceof Object[]) {
                // The array is converted to a list and joined as a collection; here a failure
                // yields an empty string instead of def.
                try {
                    return toStr(XSeq.newArrayList((Object[])in));
                }
                catch (Throwable e) {
                }

                return "";
            }

            // 基本数组
            else if (in instanceof byte[]) {

                XStr.Joiner joiner = new XStr.Joiner(",");

                // byte[] is joined by index; short[], char[] and boolean[] have no branch and fall
                // to the default Object.toString form.
                byte[] arr = (byte[])in;

                // 拼接元素
                X.repeat(arr.length, i -> { joiner.add(arr[i]); });

                return joiner.toString();
            }
            else if (in instanceof int[]) {

                XStr.Joiner joiner = new XStr.Joiner(",");

                int[] arr = (int[])in;

                // 拼接元素
                XSeq.forEach(arr, e1 -> { joiner.add(e1); });

                return joiner.toString();
            }
            else if (in instanceof long[]) {

                XStr.Joiner joiner = new XStr.Joiner(",");

                long[] arr = (long[])in;

                // 拼接元素
                XSeq.forEach(arr, e1 -> { joiner.add(e1); });

                return joiner.toString();
            }
            else if (in instanceof float[]) {

                XStr.Joiner joiner = new XStr.Joiner(",");

                float[] arr = (float[])in;

                // 拼接元素
                XSeq.forEach(arr, e1 -> { joiner.add(e1); });

                return joiner.toString();
            }
            else if (in instanceof double[]) {

                XStr.Joiner joiner = new XStr.Joiner(",");

                double[] arr = (double[])in;

                // 拼接元素
                XSeq.forEach(arr, e1 -> { joiner.add(e1); });

                return joiner.toString();
            }
            else {
                return in.toString();
            }
        }
        catch (Throwable e) {
        }

        // Reached only when an exception was swallowed, so every failure returns the caller's
        // default.
        return def;
    }

    public static Integer toInt(Object in) {

        return toInt(in, null);
    }

    public static Integer toInt(Object in, Integer def) {

        try {
            if (in == null) {
                return def;
            }
            // A non-String, non-Number input fails the cast and returns def; a Number is
            // truncated, e.g. 3.9 becomes 3.
            if (!(in instanceof String)) {
                return ((Number)in).intValue();
            }

            String inTrim = ((String)in).trim();

            // 转为整型
            try {
                // When integer parsing fails the trimmed text is parsed as a double and truncated
                // toward zero: " 3.9 " gives 3, "-2.5" gives -2, "1e3" gives 1000, and "abc" fails
                // both and gives def.
                return Integer.parseInt(inTrim);
            }
            catch (Throwable e1) {
            }

            // 转为浮点型
            return toInt(Double.parseDouble(inTrim));
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Long toLong(Object in) {

        return toLong(in, null);
    }

    public static Long toLong(Object in, Long def) {

        try {
            if (in == null) {
                return def;
            }
            // Same steps as toInt; parsing as long first keeps values like "9999999999" exact
            // before the double fallback.
            if (!(in instanceof String)) {
                return ((Number)in).longValue();
            }

            String inTrim = ((String)in).trim();

            try {
                return Long.parseLong(inTrim);
            }
            catch (Throwable e1) {
            }

            return toLong(Double.parseDouble(inTrim));
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Float toFloat(Object in) {

        return toFloat(in, null);
    }

    public static Float toFloat(Object in, Float def) {

        try {
            if (in == null) {
                return def;
            }

            // Strings are trimmed before parsing; other inputs must be Numbers or the cast fails
            // and def is returned.
            if (in instanceof String) {
                return Float.parseFloat(((String)in).trim());
            }
            else {
                return ((Number)in).floatValue();
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Double toDouble(Object in) {

        return toDouble(in, null);
    }

    public static Double toDouble(Object in, Double def) {

        try {
            if (in == null) {
                return def;
            }

            // Same rules as toFloat, at double precision.
            if (in instanceof String) {
                return Double.parseDouble(((String)in).trim());
            }
            else {
                return ((Number)in).doubleValue();
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Boolean toBool(Object in) {

        return toBool(in, null);
    }

    public static Boolean toBool(Object in, Boolean def) {

        try {
            if (in == null) {
                return def;
            }

            if (in instanceof String) {
                String inProcess = ((String)in).trim();
                // Only the exact lowercase words after trimming are recognized, so "TRUE" or "1"
                // falls to the cast below, fails, and returns def.
                if (inProcess.equals("true")) {
                    return true;
                }
                if (inProcess.equals("false")) {
                    return false;
                }
            }

            // A Boolean input is returned as is.
            return (Boolean)in;
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Timestamp toTimestamp(Object in) {

        return toTimestamp(in, null);
    }

    public static Timestamp toTimestamp(Object in, Timestamp def) {

        try {
            if (in == null) {
                return def;
            }
            else if (in instanceof Number) {
                // A Number counts whole units of XTime.MS_SEC milliseconds; any fraction is lost
                // by longValue before multiplying.
                return new Timestamp(((Number)in).longValue() * XTime.MS_SEC);
            }
            else {
                // Any input that is neither Number nor Timestamp fails this cast and returns def.
                return (Timestamp)in;
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static List<String> toLsStr(Object in) {

        return toLsStr(in, null);
    }

    public static List<String> toLsStr(Object in, List<String> def) {

        try {
            if (in == null) {
                return def;
            }

            List<String> lsData = new ArrayList<>();

            // 字符串
            if (in instanceof String) {
                String strLs = (String)in;
                String[] arrEle = null;

                // 逗号拆分
                if (strLs.contains(",")) {
                    // "a,b,c" gives [a, b, c]; String.split drops trailing empty strings, and
                    // XStr.isEmpty screens each remaining element.
                    arrEle = strLs.split(",");
                }

                // 不存在逗号
                else {
                    // Text without a comma becomes a single-element array, so "abc" gives [abc].
                    arrEle = XSeq.newArr(strLs);
                }

                // 数组转换
                XSeq.forEach(arrEle, ele -> {
                    try {
                        if (XStr.isEmpty(ele)) {
                            return;
                        }

                        lsData.add(ele);
                    }
                    catch (Throwable e) {
                    }
                });

                return lsData;
            }

            // 对象数组
            else if (in instanceof Object[]) {
                // Each element goes through toStr, so a null element adds null to the list.
                XSeq.forEach((Object[])in, e -> { lsData.add(toStr(e)); });

                return lsData;
            }

            // 集合
            else if (in instanceof Collection) {
                ((Collection<?>)in).forEach(ele -> { lsData.add(toStr(ele)); });

                return lsData;
            }

            // Inputs that are not strings, object arrays or collections, such as a single Integer,
            // return def.
            return def;
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static List<Integer> toLsInt(Object in) {

        return toLsInt(in, null);
    }

    public static List<Integer> toLsInt(Object in, List<Integer> def) {

        try {
            if (in == null) {
                return def;
            }

            List<Integer> lsData = new ArrayList<>();

            // Primitive int arrays are boxed element by element into a new list.
            if (in instanceof int[]) {
                int[] arr = (int[])in;
                for (int ele : arr) {
                    lsData.add(ele);
                }

                return lsData;
            }

            else if (in instanceof Integer[]) {
                // Integer[] is returned as an Arrays.asList view: fixed size and backed by the
                // array, so writes go through to it.
                return toLsObject((Integer[])in);
            }

            // 从字符串转换
            else {
                // Other inputs are split into strings and each is parsed with toInt; for "1, 2,x"
                // the parts "1", " 2", "x" give 1 and 2, while "x" yields null for
                // XSeq.addNotNull. When toLsStr returns null the forEach throws, and def is
                // returned.
                List<String> lsStr = toLsStr(in);
                lsStr.forEach(ele -> {
                    try {
                        XSeq.addNotNull(lsData, toInt(ele));
                    }
                    catch (Throwable e) {
                    }
                });

                return lsData;
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static List<Long> toLsLong(Object in) {

        return toLsLong(in, null);
    }

    public static List<Long> toLsLong(Object in, List<Long> def) {

        try {
            if (in == null) {
                return def;
            }

            List<Long> lsData = new ArrayList<>();

            // Same three paths as toLsInt, with toLong for text elements.
            if (in instanceof long[]) {
                long[] arr = (long[])in;
                for (long ele : arr) {
                    lsData.add(ele);
                }

                return lsData;
            }

            else if (in instanceof Long[]) {
                return toLsObject((Long[])in);
            }

            else {
                List<String> lsStr = toLsStr(in);
                lsStr.forEach(eleStr -> {
                    try {
                        XSeq.addNotNull(lsData, toLong(eleStr));
                    }
                    catch (Throwable e) {
                    }
                });

                return lsData;
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static List<Float> toLsFloat(Object in) {

        return toLsFloat(in, null);
    }

    public static List<Float> toLsFloat(Object in, List<Float> def) {

        try {
            if (in == null) {
                return def;
            }

            List<Float> lsData = new ArrayList<>();

            // Same three paths as toLsInt, with toFloat for text elements.
            if (in instanceof float[]) {
                float[] arr = (float[])in;
                for (float ele : arr) {
                    lsData.add(ele);
                }

                return lsData;
            }

            else if (in instanceof Float[]) {
                return toLsObject((Float[])in);
            }

            else {
                List<String> lsStr = toLsStr(in);
                lsStr.forEach(eleStr -> {
                    try {
                        XSeq.addNotNull(lsData, toFloat(eleStr));
                    }
                    catch (Throwable e) {
                    }
                });

                return lsData;
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    // 转换双精度浮点型列表
    public static List<Double> toLsDouble(Object in) {

        return toLsDouble(in, null);
    }

    public static List<Double> toLsDouble(Object in, List<Double> def) {

        try {
            // 空对象不处理
            if (in == null) {
                return def;
            }

            List<Double> lsData = new ArrayList<>();

            // 基础类型
            if (in instanceof double[]) {
                double[] arr = (double[])in;
                for (double ele : arr) {
                    lsData.add(ele);
                }

                return lsData;
            }

            // 双精度浮点型数组
            else if (in instanceof Double[]) {
                return toLsObject((Double[])in);
            }

            // 从字符串转换
            else {
                List<String> lsStr = toLsStr(in);
                lsStr.forEach(eleStr -> {
                    try {
                        XSeq.addNotNull(lsData, toDouble(eleStr));
                    }
                    catch (Throwable e) {
                    }
                });

                return lsData;
            }
        }
        catch (Throwable e) {
        }

        return def;
    }

    // 转换布尔型列表
    public static List<Boolean> toLsBool(Object in) {

        return toLsBool(in, null);
    }

    public static List<Boolean> toLsBool(Object in, List<Boolean> def) {

        try {
            // 空对象不处理
            if (in == null) {
                return def;
            }

            // Everything goes through the string list, so a Boolean[] or List<Boolean> is turned
            // into text and parsed back; elements other than "true" or "false" yield null for
            // XSeq.addNotNull.
            List<String> lsStr = toLsStr(in);
            List<Boolean> ls = new ArrayList<>();

            // 从字符串转换
            lsStr.forEach(eleStr -> {
                try {
                    XSeq.addNotNull(ls, toBool(eleStr));
                }
                catch (Throwable e) {
                }
            });

            return ls;
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static <V> List<V> toLsObject(V[] arr) {

        return toLsObject(arr, null);
    }

    public static <V> List<V> toLsObject(V[] arr, List<V> def) {

        try {
            if (arr == null) {
                return def;
            }

            // The list is a fixed-size view backed by arr, not a copy.
            return Arrays.asList(arr);
        }
        catch (Throwable e) {
        }

        return null;
    }

    public static Set<String> toSetStr(Object in) {

        return toSetStr(in, null);
    }

    public static Set<String> toSetStr(Object in, Set<String> def) {

        try {
            // 空对象不处理
            if (in == null) {
                // Duplicates collapse and order is lost; when toLsStr returns null the HashSet
                // constructor throws, and def is returned.
                return def;
            }

            // 从列表转换
            return new HashSet<>(toLsStr(in));
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Set<Integer> toSetInt(Object in) {

        return toSetInt(in, null);
    }

    public static Set<Integer> toSetInt(Object in, Set<Integer> def) {

        try {
            // 空对象不处理
            if (in == null) {
                // Built from toLsInt, so the same parsing rules and failure fallback to def apply.
                return def;
            }

            // 从列表转换
            return new HashSet<>(toLsInt(in));
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static Set<Long> toSetLong(Object in) {

        return toSetLong(in, null);
    }

    public static Set<Long> toSetLong(Object in, Set<Long> def) {

        try {
            // 空对象不处理
            if (in == null) {
                // Built from toLsLong, with the same rules as toSetInt.
                return def;
            }

            // 从列表转换
            return new HashSet<>(toLsLong(in));
        }
        catch (Throwable e) {
        }

        return def;
    }

    // 转换双精度浮点型集合
    public static Set<Double> toSetDouble(Object in) {

        return toSetDouble(in, null);
    }

    public static Set<Double> toSetDouble(Object in, Set<Double> def) {

        try {
            // 空对象不处理
            if (in == null) {
                // Built from toLsDouble, with the same rules as toSetInt.
                return def;
            }

            // 从列表转换
            return new HashSet<>(toLsDouble(in));
        }
        catch (Throwable e) {
        }

        return def;
    }

    // 转换浮点型集合
    public static Set<Float> toSetFloat(Object in) {

        return toSetFloat(in, null);
    }

    public static Set<Float> toSetFloat(Object in, Set<Float> def) {

        try {
            // 空对象不处理
            if (in == null) {
                // Built from toLsFloat, with the same rules as toSetInt.
                return def;
            }

            // 从列表转换
            return new HashSet<>(toLsFloat(in));
        }
        catch (Throwable e) {
        }

        return def;
    }

    // 转换布尔型集合
    public static Set<Boolean> toSetBool(Object in) {

        return toSetBool(in, null);
    }

    public static Set<Boolean> toSetBool(Object in, Set<Boolean> def) {

        try {
            // 空对象不处理
            if (in == null) {
                // Built from toLsBool, so at most the values true and false remain.
                return def;
            }

            // 从列表转换
            return new HashSet<>(toLsBool(in));
        }
        catch (Throwable e) {
        }

        return def;
    }

    public static <V> V[] toArr(Object in) {

        return toArr(in, null);
    }

    @SuppressWarnings("unchecked")
    public static <V> V[] toArr(Object in, V[] def) {

        try {
            // 空对象不处理
            if (in == null) {
                return def;
            }

            // 从可迭代对象转换
            if (!(in instanceof Iterable)) {
                // Only Iterable input is converted; arrays and other values throw here, the catch
                // swallows it, and def is returned.
                throw XError.createClassInvalid(in);
            }

            Iterable<V> coll = (Iterable<V>)in;
            return XSeq.newArr(coll);
        }
        catch (Throwable e) {
        }

        return def;
    }
}
