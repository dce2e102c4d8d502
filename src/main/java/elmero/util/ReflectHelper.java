/*
 * Wraps Java reflection so callers can reach members of classes that may be absent or hidden.
 * Public entry points resolve a class by name through loadClass or findClassInHierarchy, look the
 * member up with findMethod, findDeclaredMethod, findField or declaredField, and then act through
 * invoke, getField, setField or a constructor. Each step returns null when the step before it did,
 * so a failure anywhere flows to the end as null, and every caught Throwable goes through fail.
 */
package elmero.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers. Members are looked up by exact parameter types; non-public constructors,
 * methods and fields are reached through setAccessible. A failure of any kind (missing class or
 * member, access refused, an exception thrown by the called code) is logged and answered with
 * null (or false), never thrown.
 */
public class ReflectHelper {
	private static final String TAG = "ReflectHelper";

	/**
	 * These shared empty arrays let a null paramTypes or params stand for a no-argument member.
	 */
	private static final Class<?>[] NO_TYPES = new Class<?>[0];
	private static final Object[] NO_ARGS = new Object[0];

	/**
	 * Calls a method on obj: a public one, inherited ones included, or else one declared
	 * anywhere in obj's class hierarchy.
	 */
	public static Object callMethod(Object obj, String methodName, Class<?>[] paramTypes,
			Object[] params) {
		if (obj == null)
			return null;
		// Parameter types must match exactly, so passing Integer.class will not find a method that
		// takes int.
		Method m = findMethod(obj.getClass(), methodName, paramTypes);
		return invoke(m, obj, params);
	}

	/**
	 * Calls a method declared by obj's own class or its nearest superclass that declares it.
	 */
	public static Object callDeclaredMethod(Object obj, String methodName, Class<?>[] paramTypes,
			Object[] params) {
		if (obj == null)
			return null;
		Method m = findDeclaredMethod(obj.getClass(), methodName, paramTypes);
		return invoke(m, obj, params);
	}

	/**
	 * Calls the method that the class named className declares, on obj (which is that class or
	 * a subclass of it); this reaches a private method hidden behind an override.
	 */
	public static Object callDeclaredMethod(Object obj, String className, String methodName,
			Class<?>[] paramTypes, Object[] params) {
		if (obj == null)
			return null;
		// Matching by name inside obj's hierarchy picks the exact Class object obj was built from,
		// even when several class loaders define that name; loadClass is only the fallback.
		Class<?> clazz = findClassInHierarchy(obj.getClass(), className);
		if (clazz == null)
			return null;
		Method m = null;
		try {
			m = clazz.getDeclaredMethod(methodName, types(paramTypes));
		} catch (Throwable e) {
			fail("callDeclaredMethod " + className + "." + methodName, e);
		}
		// When the lookup failed, m is still null and invoke returns null without logging again.
		return invoke(m, obj, params);
	}

	public static Object callStaticMethod(String className, String methodName,
			Class<?>[] paramTypes, Object[] params) {
		return callStaticMethod(loadClass(className), methodName, paramTypes, params);
	}

	public static Object callStaticMethod(Class<?> clazz, String methodName,
			Class<?>[] paramTypes, Object[] params) {
		if (clazz == null)
			return null;
		Method m = findMethod(clazz, methodName, paramTypes);
		// With a null receiver, an instance method found here fails inside invoke with
		// NullPointerException, which is logged and answered with null.
		return invoke(m, null, params);
	}

	/**
	 * Tells whether obj's class has such a method, public or declared in its hierarchy.
	 */
	public static boolean methodSupported(Object obj, String methodName, Class<?>[] paramTypes) {
		if (obj == null)
			return false;
		return findMethod(obj.getClass(), methodName, paramTypes) != null;
	}

	/**
	 * Tells whether the class named className has such a method; the name "<init>" asks for a
	 * constructor.
	 */
	public static boolean methodSupported(String className, String methodName,
			Class<?>[] paramTypes) {
		Class<?> clazz = loadClass(className);
		if (clazz == null)
			return false;
		// Constructors are found with getDeclaredConstructor, so any access level counts, unlike
		// the public-only first try that findMethod makes for ordinary methods.
		if ("<init>".equals(methodName)) {
			try {
				clazz.getDeclaredConstructor(types(paramTypes));
				return true;
			} catch (Throwable e) {
				return false;
			}
		}
		return findMethod(clazz, methodName, paramTypes) != null;
	}

	public static Object newInstance(String className) {
		return newInstance(loadClass(className), null, null);
	}

	public static Object newInstance(Class<?> clazz) {
		return newInstance(clazz, null, null);
	}

	public static Object newInstance(String className, Class<?>[] paramTypes, Object[] params) {
		return newInstance(loadClass(className), paramTypes, params);
	}

	/**
	 * Builds an instance through the constructor with exactly these parameter types, whatever
	 * its access.
	 */
	public static Object newInstance(Class<?> clazz, Class<?>[] paramTypes, Object[] params) {
		if (clazz == null)
			return null;
		try {
			Constructor<?> c = clazz.getDeclaredConstructor(types(paramTypes));
			makeAccessible(c);
			// Exceptions thrown by the constructor arrive wrapped in InvocationTargetException;
			// fail logs the wrapper together with its cause, the constructor's own exception.
			return c.newInstance(args(params));
		} catch (Throwable e) {
			fail("newInstance " + clazz.getName(), e);
		}
		return null;
	}

	/**
	 * Builds an array of the given component type and length.
	 */
	public static Object newInstance(Class<?> componentType, int length) {
		if (componentType == null)
			return null;
		try {
			// A negative length makes Array.newInstance throw NegativeArraySizeException, which is
			// logged and answered with null.
			return Array.newInstance(componentType, length);
		} catch (Throwable e) {
			fail("newInstance array of " + componentType.getName(), e);
		}
		return null;
	}

	/**
	 * Tells whether the class named className is base or derives from it.
	 */
	public static boolean classDerivedFrom(String className, Class<?> base) {
		Class<?> clazz = loadClass(className);
		return clazz != null && base != null && base.isAssignableFrom(clazz);
	}

	public static Object getStaticFieldValue(String className, String fieldName) {
		return getStaticFieldValue(loadClass(className), fieldName);
	}

	/**
	 * Reads a static field of clazz, a public one (inherited ones included) or one declared in its
	 * hierarchy.
	 */
	public static Object getStaticFieldValue(Class<?> clazz, String fieldName) {
		if (clazz == null)
			return null;
		Field f = findField(clazz, fieldName);
		try {
			// An instance field found here fails at get(null) and is logged, so only static fields
			// give a value.
			if (f != null)
				return f.get(null);
		} catch (Throwable e) {
			fail("getStaticFieldValue " + clazz.getName() + "." + fieldName, e);
		}
		return null;
	}

	/**
	 * Reads a field of obj declared by its class or any superclass.
	 */
	public static Object getDeclaredFieldValue(Object obj, String fieldName) {
		if (obj == null)
			return null;
		Field f = findDeclaredField(obj.getClass(), fieldName);
		return getField(f, obj);
	}

	/**
	 * Reads the field that the class named className declares, on obj (that class or a subclass
	 * of it).
	 */
	public static Object getDeclaredFieldValue(Object obj, String className, String fieldName) {
		if (obj == null)
			return null;
		// A null class from the lookup makes declaredField return null, and getField then returns
		// null too.
		Field f = declaredField(findClassInHierarchy(obj.getClass(), className), fieldName);
		return getField(f, obj);
	}

	public static void setDeclaredFieldValue(Object obj, String fieldName, Object value) {
		if (obj == null)
			return;
		Field f = findDeclaredField(obj.getClass(), fieldName);
		setField(f, obj, value);
	}

	public static void setDeclaredFieldValue(Object obj, String className, String fieldName,
			Object value) {
		if (obj == null)
			return;
		Field f = declaredField(findClassInHierarchy(obj.getClass(), className), fieldName);
		setField(f, obj, value);
	}

	private static Class<?> loadClass(String className) {
		if (className == null || className.length() == 0)
			return null;
		try {
			// Class.forName initialises the class, so its static initialisers run when it is first
			// loaded.
			return Class.forName(className);
		} catch (Throwable e) {
			fail("loadClass " + className, e);
		}
		return null;
	}

	/**
	 * The class in clazz's hierarchy with that name, or that class loaded by name when it is not
	 * among them.
	 */
	private static Class<?> findClassInHierarchy(Class<?> clazz, String className) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			if (c.getName().equals(className))
				return c;
		}
		// Loading by name also yields a class outside the hierarchy; a method looked up on it then
		// fails at invoke with IllegalArgumentException, which is logged.
		return loadClass(className);
	}

	private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
		try {
			// getMethod sees public methods, inherited and interface ones included; setAccessible
			// is still applied so that a public method of a non-public class can be called.
			Method m = clazz.getMethod(methodName, types(paramTypes));
			makeAccessible(m);
			return m;
		} catch (Throwable e) {
			// not public: look among the declared methods below
		}
		// When the public lookup fails, the search falls back to walking the declared methods, so
		// a private method of any superclass is still reachable.
		return findDeclaredMethod(clazz, methodName, paramTypes);
	}

	private static Method findDeclaredMethod(Class<?> clazz, String methodName,
			Class<?>[] paramTypes) {
		Class<?>[] ptypes = types(paramTypes);
		// The first class up the chain that declares the method wins, so an override in a subclass
		// shadows the superclass's version.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(methodName, ptypes);
				makeAccessible(m);
				return m;
			} catch (Throwable e) {
				// try the superclass
			}
		}
		// Missing members are logged only when AspLog.isPrintLog is set.
		if (AspLog.isPrintLog)
			AspLog.w(TAG, "method not found: " + clazz.getName() + "." + methodName);
		return null;
	}

	private static Field findField(Class<?> clazz, String fieldName) {
		try {
			Field f = clazz.getField(fieldName);
			makeAccessible(f);
			return f;
		} catch (Throwable e) {
			// not public: look among the declared fields below
		}
		return findDeclaredField(clazz, fieldName);
	}

	private static Field findDeclaredField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				makeAccessible(f);
				return f;
			} catch (Throwable e) {
				// try the superclass
			}
		}
		if (AspLog.isPrintLog)
			AspLog.w(TAG, "field not found: " + clazz.getName() + "." + fieldName);
		return null;
	}

	private static Field declaredField(Class<?> clazz, String fieldName) {
		// Unlike findDeclaredField, only this one class is searched, and a miss is reported
		// through fail.
		if (clazz == null)
			return null;
		try {
			Field f = clazz.getDeclaredField(fieldName);
			makeAccessible(f);
			return f;
		} catch (Throwable e) {
			fail("field " + clazz.getName() + "." + fieldName, e);
		}
		return null;
	}

	private static Object invoke(Method m, Object obj, Object[] params) {
		if (m == null)
			return null;
		try {
			// Exceptions thrown by the called method arrive wrapped in InvocationTargetException
			// and are caught like any other.
			return m.invoke(obj, args(params));
		} catch (Throwable e) {
			fail("invoke " + m, e);
		}
		return null;
	}

	private static Object getField(Field f, Object obj) {
		if (f == null)
			return null;
		try {
			return f.get(obj);
		} catch (Throwable e) {
			fail("get " + f, e);
		}
		return null;
	}

	private static void setField(Field f, Object obj, Object value) {
		if (f == null)
			return;
		try {
			// A value of the wrong type makes set throw IllegalArgumentException, which is logged
			// and leaves the field unchanged.
			f.set(obj, value);
		} catch (Throwable e) {
			fail("set " + f, e);
		}
	}

	private static void makeAccessible(AccessibleObject ao) {
		try {
			// A refusal here is not fatal: the later invoke, get or set fails with
			// IllegalAccessException and is logged there.
			ao.setAccessible(true);
		} catch (RuntimeException e) {
			// the member stays as accessible as it is
		}
	}

	private static Class<?>[] types(Class<?>[] paramTypes) {
		return paramTypes == null ? NO_TYPES : paramTypes;
	}

	private static Object[] args(Object[] params) {
		return params == null ? NO_ARGS : params;
	}

	private static void fail(String what, Throwable e) {
		// VirtualMachineError, such as OutOfMemoryError, is rethrown rather than swallowed,
		// because the catch blocks above take every Throwable.
		if (e instanceof VirtualMachineError)
			throw (VirtualMachineError) e;
		if (AspLog.isPrintLog)
			AspLog.w(TAG, what + " fail, reason=" + e + (e.getCause() != null ? ",cause=" + e.getCause() : ""));
	}
}
