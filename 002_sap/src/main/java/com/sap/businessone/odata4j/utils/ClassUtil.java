/*
 * Reflection helpers for the OData layer. They read method parameter names from bytecode debug
 * tables through Javassist, find the element type of arrays and generic collections, map proxy or
 * mock subclasses back to a loadable class, and list the fields that have both a JavaBeans getter
 * and setter. Field discovery walks the class and then each superclass recursively, so subclass
 * fields come first and a lookup by name finds the nearest declaration. A fixed set of value
 * types, filled once in the static block, decides which property types count as OData-supported.
 */
package com.sap.businessone.odata4j.utils;

import com.sap.businessone.odata4j.core.Guid;
import com.sap.businessone.odata4j.jpa.EntityProxy;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Utility class for working with Java classes.
 *
 */
public class ClassUtil {
	/**
	 * Holds exact Class objects, both boxed and primitive. Lookup is by class identity, so a
	 * subclass such as java.sql.Timestamp does not match even though Date does.
	 */
	private static final Set<Class<?>> ODataSupportedTypes = new HashSet<Class<?>>(
			20);
	/**
	 * Consulted first by toPureTypeIfDynaEnhance. The static block creates it empty.
	 */
	private static Hashtable<Class<?>, Class<?>> classHt;

	static {
		ODataSupportedTypes.add(Byte.class);
		ODataSupportedTypes.add(byte.class);

		ODataSupportedTypes.add(String.class);

		ODataSupportedTypes.add(Boolean.class);
		ODataSupportedTypes.add(boolean.class);

		ODataSupportedTypes.add(LocalDateTime.class);

		ODataSupportedTypes.add(BigDecimal.class);
		ODataSupportedTypes.add(DateTime.class);
		ODataSupportedTypes.add(Double.class);
		ODataSupportedTypes.add(double.class);
		ODataSupportedTypes.add(Guid.class);
		ODataSupportedTypes.add(Short.class);
		ODataSupportedTypes.add(short.class);
		ODataSupportedTypes.add(Integer.class);
		ODataSupportedTypes.add(int.class);
		ODataSupportedTypes.add(Long.class);
		ODataSupportedTypes.add(long.class);
		ODataSupportedTypes.add(Float.class);
		ODataSupportedTypes.add(float.class);
		ODataSupportedTypes.add(LocalTime.class);
		ODataSupportedTypes.add(Date.class);

		classHt = new Hashtable<Class<?>, Class<?>>();
	}

	/**
	 * Resolves one overload by matching parameter types. It converts each argument Class to its
	 * name, looks those names up in the Javassist pool, and delegates to the CtMethod overload.
	 * The declaring class must be compiled with local variable tables, or IllegalAccessException
	 * results.
	 */
	public static String[] getMethodParamNames(Class<?> clazz, String method,
			Class<?>... argsType) throws NotFoundException,
			IllegalAccessException {
		ClassPool pool = ClassPool.getDefault();
		// Adds this class's loader as a search path, so classes visible to it can be found by a
		// default pool that might not see them otherwise. Each call appends the path again.
		pool.appendClassPath(new ClassClassPath(ClassUtil.class));
		CtClass cc = pool.get(clazz.getName());
		String[] paramTypeNames = new String[argsType.length];
		for (int i = 0; i < argsType.length; i++)
			paramTypeNames[i] = argsType[i].getName();
		CtMethod cm = cc.getDeclaredMethod(method, pool.get(paramTypeNames));

		String[] paramters = getMethodParamNames(cm);
		if (paramters == null) {
			return new String[0];
		}
		return paramters;
	}

	/**
	 * Looks the method up by name only, so an overloaded name resolves to whichever declaration
	 * Javassist returns. Unlike the typed overload, it adds no class path and returns the result
	 * without a null check.
	 */
	public static String[] getMethodParamNames(Class<?> clazz, String method)
			throws NotFoundException, IllegalAccessException {
		ClassPool pool = ClassPool.getDefault();
		CtClass cc = pool.get(clazz.getName());
		CtMethod cm = cc.getDeclaredMethod(method);
		return getMethodParamNames(cm);
	}

	/**
	 * Returns the element type for an array field, the first type argument for a Collection field,
	 * and the field's own type otherwise. For a field declared as List<String> the result is
	 * String.class. A raw collection, or one whose argument is not a plain class, fails the casts.
	 */
	public static Class<?> getComponentType(Field field) {
		if (field.getType().isArray()) {
			return field.getType().getComponentType();
		} else if (Collection.class.isAssignableFrom(field.getType())) {
			ParameterizedType t = (ParameterizedType) field.getGenericType();
			return (Class<?>) t.getActualTypeArguments()[0];
		}

		return field.getType();
	}

	/**
	 * Same idea as the field version, but it checks Collection before arrays and reads the generic
	 * declaration of the parameter at paramIndex. That index must lie within the method's
	 * parameter count.
	 */
	public static Class<?> getComponentType(Method method, int paramIndex) {
		Class<?> paramType = method.getParameterTypes()[paramIndex];
		if (Collection.class.isAssignableFrom(paramType)) {
			ParameterizedType pType = (ParameterizedType) method
					.getGenericParameterTypes()[paramIndex];
			return (Class<?>) pType.getActualTypeArguments()[0];
		} else if (paramType.isArray()) {
			return paramType.getComponentType();
		}

		return paramType;
	}

	/**
	 * Arrays count as collections here alongside every Collection implementation, matching how
	 * getComponentType treats both.
	 */
	public static boolean isCollection(Class<?> type) {
		if (type.isArray()) {
			return true;
		} else if (Collection.class.isAssignableFrom(type)) {
			return true;
		}

		return false;
	}

	/**
	 * The clazz argument only fixes T. No runtime check happens, so a wrong type surfaces later,
	 * where the caller uses the result.
	 */
	public static <T> T cast(Class<T> clazz, Object res) {
		return (T) res;
	}

	/**
	 * Reads names from the LocalVariableTable that the compiler writes only with debug info.
	 * Entries are read in order starting after the receiver, one per declared parameter.
	 */
	protected static String[] getMethodParamNames(CtMethod cm)
			throws NotFoundException, IllegalAccessException {
		CtClass cc = cm.getDeclaringClass();
		MethodInfo methodInfo = cm.getMethodInfo();
		CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
		LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute
				.getAttribute(LocalVariableAttribute.tag);
		if (attr == null) {
			// no debug information available
			throw new IllegalAccessException(cc.getName());
		}
		String[] paramNames = new String[cm.getParameterTypes().length];
		// Instance methods hold this in the first table entry. For an instance method foo(int a,
		// String b), pos is 1, so entries 1 and 2 give a and b. For a static method, entries 0 and
		// 1 are used.
		int pos = Modifier.isStatic(cm.getModifiers()) ? 0 : 1;

		for (int i = 0; i < paramNames.length; i++) {
			paramNames[i] = attr.variableName(i + pos);
		}

		return paramNames;
	}

	/**
	 * Maps an enhanced or proxied class back to a class that can be loaded by name. It tries three
	 * steps in order: the cache, unwrapping EntityProxy subclasses to their direct superclass, and
	 * Mockito CGLIB names. Any other name containing both '$' and '.' is then cut down. When
	 * Class.forName fails, the current class is returned unchanged.
	 */
	public static Class<?> toPureTypeIfDynaEnhance(Class<?> modifiedType) {

		if (classHt.contains(modifiedType)) {
			return classHt.get(modifiedType);
		} else if (EntityProxy.class.isAssignableFrom(modifiedType)) {
			modifiedType = modifiedType.getSuperclass();
		}
		if (modifiedType.getSimpleName().indexOf(
				"EnhancerByMockitoWithCGLIB") > 0) {
			// for mockito mock
			int lastDollarIndex = modifiedType.getName().indexOf("$");
			String type = modifiedType.getName().substring(0, lastDollarIndex);
			try {
				return Class.forName(type);
			} catch (ClassNotFoundException e) {
				return modifiedType;
			}
		}

		// Takes the text between the last '.' and the last '$', and turns any remaining '$' into
		// '.'. For com.x.Outer$Inner that is "Outer", which is passed to Class.forName as it is.
		// If no class loads under that name, the original class comes back.
		String name = modifiedType.getName();
		int lastDollarIndex = name.lastIndexOf("$");
		int lastDotIndex = name.lastIndexOf('.');
		if (lastDollarIndex >= 0 && lastDotIndex >= 0) {
			// for dynacast class ,no return in above branch bypass
			String type = name.substring(lastDotIndex + 1, lastDollarIndex)
					.replaceAll("[$]", ".");
			try {
				return Class.forName(type);
			} catch (ClassNotFoundException e) {
				return modifiedType;
			}
		}

		return modifiedType;
	}

	public static String convertClassNameToResourcePath(String className) {
		return className.replace('.', '/');
	}

	/**
	 * Prefers the thread context loader. It falls back to this class's loader when access to it
	 * throws or it is null.
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = null;
		try {
			cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable ex) {
			// Cannot access thread context ClassLoader - falling back to the
			// class loader of this class...
		}
		if (cl == null) {
			// No thread context class loader -> use class loader of this class.
			cl = ClassUtil.class.getClassLoader();
		}
		return cl;
	}

	/**
	 * PropertyDescriptor(name, class) expects a standard getter and setter for the name and throws
	 * IntrospectionException when they are missing. A failed lookup therefore surfaces as an
	 * exception rather than a null.
	 */
	public static Method getReadMethod(String fieldName, Class<?> clazz)
			throws IntrospectionException {
		PropertyDescriptor pd = new PropertyDescriptor(fieldName, clazz);
		return pd.getReadMethod();
	}

	public static Method getReadMethod(Field field, Class<?> clazz)
			throws IntrospectionException {
		String fieldName = field.getName();
		return getReadMethod(fieldName, clazz);
	}

	public static Method getWriteMethod(String fieldName, Class<?> clazz)
			throws IntrospectionException {
		PropertyDescriptor pd = new PropertyDescriptor(fieldName, clazz);
		return pd.getWriteMethod();
	}

	public static Method getWriteMethod(Field field, Class<?> clazz)
			throws IntrospectionException {
		String fieldName = field.getName();
		return getWriteMethod(fieldName, clazz);
	}

	/**
	 * Keeps only fields whose name resolves to both a getter and a setter. Fields of this class
	 * come first, then those of each superclass in turn.
	 */
	public static List<Field> getVisibleFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();

		// Ends the recursion at Object, or at null, which getSuperclass returns for interfaces and
		// primitives.
		if (clazz == Object.class || clazz == null) {
			return fields;
		}

		for (Field field : clazz.getDeclaredFields()) {
			try {
				Method readMethod = getReadMethod(field, clazz);
				Method writeMethod = getWriteMethod(field, clazz);
				if (readMethod != null && writeMethod != null) {
					fields.add(field);
				}
			} catch (IntrospectionException e) {
				// ignore;
			}
		}

		fields.addAll(getVisibleFields(clazz.getSuperclass()));

		return fields;
	}

	public static boolean isODataSupportType(Class<?> type) {
		return ODataSupportedTypes.contains(type);
	}

	/**
	 * Returns the first visible field with exactly this name. Since subclass fields are listed
	 * first, a subclass field hides a same-named superclass field. It returns null when nothing
	 * matches.
	 */
	public static Field getVisibleField(Class<?> clazz, String name) {
		List<Field> fields = getVisibleFields(clazz);
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}

		return null;
	}
}
