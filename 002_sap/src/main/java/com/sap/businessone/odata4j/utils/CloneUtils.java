/*
 * Makes deep copies of object graphs made of classes whose canonical name contains "com.sap". It
 * creates a fresh instance through the no-arg constructor and recursively copies every non-static,
 * non-transient field, including those inherited. Any other object is shared with the copy, except
 * Date, which is cloned, and null, which stays null.
 */
package com.sap.businessone.odata4j.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloneUtils {
    private static final String CLASS_NAME_REGEX = "com[.]sap";

    private CloneUtils() {
    }

    /**
     * Objects of other packages, and arrays, are returned as the same reference. A
     * java.util.ArrayList field, for example, ends up shared between source and copy. The object
     * graph must not refer back to itself, or the recursion never ends.
     */
    public static <T> T deepCloneMap(T source) throws InstantiationException, IllegalAccessException {
        if (source == null) {
            return null;
        }
        if (source instanceof Enum) {
            return source;
        }
        Pattern p = Pattern.compile(CLASS_NAME_REGEX);
        Matcher m = p.matcher(source.getClass().getCanonicalName());
        if (source instanceof Date) {
            return (T) ((Date) source).clone();
        }

        // find() matches "com.sap" anywhere in the canonical name, not only as its prefix.
        if (!m.find() || source.getClass().isArray()) {
            return source;
        }

        T clone = (T) source.getClass().newInstance();
        List<Field> fields = getVisibleFields(source.getClass());
        for (Field field : fields) {
            field.setAccessible(true);
            field.set(clone, deepCloneMap(field.get(source)));
        }
        return clone;
    }

    /**
     * Unlike ClassUtil.getVisibleFields, this keeps every instance field regardless of accessors,
     * and drops only static and transient ones. Recursion stops at Object.
     */
    public static List<Field> getVisibleFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();

        if (clazz == Object.class) {
            return fields;
        }

        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            fields.add(field);

        }

        fields.addAll(getVisibleFields(clazz.getSuperclass()));

        return fields;
    }
}
