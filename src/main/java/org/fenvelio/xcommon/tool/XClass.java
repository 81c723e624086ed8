/*
 * Tells whether an object, or a Class passed in directly, is an int, long, float, double or
 * boolean type, counting both the boxed wrapper and the primitive class. Each is-check resolves
 * the class through getClass, so a Class argument is examined as itself rather than as
 * java.lang.Class.
 */
package org.fenvelio.xcommon.tool;

/** Helpers for inspecting the class of an object or of a class itself. */
public final class XClass {
	public static Class<?> getClass(final Object obj) {
		if (obj instanceof Class) {
			return (Class) obj;
		}
		return obj.getClass();
	}

	/**
	 * Returns null instead of throwing when the name cannot be found or its class fails to load or
	 * initialize.
	 */
	public static Class<?> getClassByNameClass(String nameClass) {
		try {
			return Class.forName(nameClass);
		} catch (Throwable e) {
			return null;
		}
	}

	public static Boolean isInt(final Object obj) {
		try {
			// A null argument makes getClass throw, and the catch turns that into false.
			final Class<?> cls = getClass(obj);
			if (Integer.class.isAssignableFrom(cls) || cls.equals(int.class)) {
				return true;
			}
		} catch (final Throwable t) {

		}
		return false;
	}

	public static Boolean isLong(final Object obj) {
		try {
			Class<?> cls = getClass(obj);
			if (Long.class.isAssignableFrom(cls) || cls.equals(long.class)) {
				return true;
			}
		} catch (final Throwable t) {

		}
		return false;
	}

	public static Boolean isFloat(final Object obj) {
		try {
			Class<?> cls = getClass(obj);
			if (Float.class.isAssignableFrom(cls) || cls.equals(float.class)) {
				return true;
			}
		} catch (final Throwable t) {

		}
		return false;
	}

	public static Boolean isDouble(final Object obj) {
		try {
			final Class<?> cls = getClass(obj);
			if (Double.class.isAssignableFrom(cls) || cls.equals(double.class)) {
				return true;
			}
		} catch (final Throwable t) {

		}
		return false;
	}

	public static Boolean isBool(final Object obj) {
		try {
			final Class<?> cls = getClass(obj);
			if (Boolean.class.isAssignableFrom(cls)
					|| cls.equals(boolean.class)) {
				return true;
			}
		} catch (final Throwable t) {

		}
		return false;
	}
}
