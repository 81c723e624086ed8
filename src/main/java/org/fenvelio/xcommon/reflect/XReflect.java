/*
 * Reflection helpers read, write and call members by name or by Field or Method object, create
 * arrays and no-argument instances, and list a class's instance fields. A String key is looked up
 * among the members declared on the object's runtime class, then passed back into the same method
 * as a Field or Method. getLsField supplies the field filter for getLsKey and getLsValue. set and
 * get signal failure by returning false or null, while call, getMethod and init wrap failures in
 * RuntimeException.
 */
package org.fenvelio.xcommon.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.fenvelio.xcommon.ex.XEx;

public final class XReflect {

	public static boolean set(@NonNull Object obj, @NonNull Object key, Object value) {
		try {
			// Inherited field names are not found, so they make the method return false.
			if (key instanceof String) {
				Field field = obj.getClass().getDeclaredField((String) key);
				return XReflect.set(obj, field, value);
			} else if (key instanceof Field) {
				Field field = (Field) key;
				field.setAccessible(true);
				field.set(obj, value);
			} else {
				// This throw is caught below, so an unsupported key type also yields false.
				throw XEx.createClassInvalid(key);
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public static Object call(@NonNull Object obj, @NonNull Object method, Object... param) {
		try {
			if (method instanceof String) {
				return XReflect.call(obj, XReflect.getMethod(obj, (String) method), param);
			} else if (method instanceof Method) {
				// param is the varargs array, so a method found by String name needs exactly one
				// argument.
				return ((Method) method).invoke(obj, param);
			} else {
				throw XEx.createClassInvalid(method);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	// 仅查找声明在该类上、参数为单个 Object 的方法
	public static Method getMethod(@NonNull Object obj, @NonNull String key) {
		try {
			Method method = obj.getClass().getDeclaredMethod(key, Object.class);
			method.setAccessible(true);
			return method;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <V> V get(@NonNull Object obj, @NonNull Object key) {
		V value = null;
		try {
			if (key instanceof String) {
				return XReflect.get(obj, obj.getClass().getDeclaredField((String) key));
			} else if (key instanceof Field) {
				Field field = (Field) key;
				field.setAccessible(true);
				// The cast is erased, so a type mismatch raises ClassCastException at the caller,
				// outside this catch.
				value = (V) field.get(obj);
			} else {
				throw XEx.createClassInvalid(key);
			}
		} catch (Throwable e) {
			// A field holding null and a failed lookup both return null.
			return null;
		}
		return value;
	}

	public static <V> V[] initArr(@NonNull Class<V> clsEle, @NonNull Integer size) {
		@SuppressWarnings("unchecked")
		V[] arr = (V[]) Array.newInstance(clsEle, size);
		return arr;
	}

	/**
	 * 通过反射实例化类
	 * 
	 * @param cls 类
	 * @return 实例化实体
	 */
	public static <V> V init(@NonNull Class<V> cls) {
		try {
			// Needs a no-argument constructor, of any visibility.
			Constructor<V> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取类的属性列表
	 * 
	 * @param cls 类
	 * @return 属性列表
	 */
	public static List<Field> getLsField(@NonNull Class<?> cls) {
		List<Field> lsField = new ArrayList<>();
		// Superclass fields are excluded, and the order of the returned fields is not specified.
		Field[] arrField = cls.getDeclaredFields();
		for (Field field : arrField) {
			int mod = field.getModifiers();
			if (field.isSynthetic() || Modifier.isStatic(mod) || Modifier.isTransient(mod))
				continue;
			field.setAccessible(true);
			lsField.add(field);
		}
		return lsField;
	}

	/**
	 * 反射获取类的属性名列表
	 * 
	 * @param obj 类
	 * @return 属性名列表
	 */
	public static List<String> getLsKey(@NonNull Class<?> obj) {
		List<String> ls = new ArrayList<>();
		List<Field> lsField = getLsField(obj);

		lsField.forEach(field -> {
			String ele = field.getName();
			ls.add(ele);
		});

		return ls;
	}

	/**
	 * 反射获取类的属性值列表
	 * 
	 * @param obj 对象
	 * @return 值列表
	 */
	public static List<Object> getLsValue(@NonNull Object obj) {
		List<Object> ls = new ArrayList<>();
		List<Field> lsField = getLsField(obj.getClass());

		lsField.forEach(field -> {
			try {
				// An unreadable field adds null, because get returns null on failure.
				Object ele = XReflect.get(obj, field);
				ls.add(ele);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		});

		return ls;
	}

}
