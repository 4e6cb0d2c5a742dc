/*
 * Converts objects to and from JSON with Gson, using one shared builder with custom adapters for
 * dates, calendars, maps, sets and Object. Serialized output is post-processed so that "/Date(n)/"
 * strings become "\/Date(n)\/". Complex-type parsing bypasses Gson's field mapping. It matches
 * JSON names to declared fields by DataServiceColumn name or by field name, ignoring case. It
 * recurses into any nested type that has annotated fields, and hands other values to the
 * registered Gson adapters. Each conversion builds a new Gson instance from the shared builder.
 */
package com.sap.businessone.odata4j.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.utils.gson.adapter.CalendarTypeAdapter;
import com.sap.businessone.odata4j.utils.gson.adapter.DateTypeAdapter;
import com.sap.businessone.odata4j.utils.gson.adapter.MapTypeAdapter;
import com.sap.businessone.odata4j.utils.gson.adapter.ObjectTypeAdapter;
import com.sap.businessone.odata4j.utils.gson.adapter.SetTypeAdapter;
import com.sap.businessone.odata4j.utils.gson.adapter.TimestampTypeAdapter;
import com.sap.sbo.common.exception.SystemException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsonUtil {
    /**
     * Built once when the class loads. Every toJson, fromJson and adapter lookup creates its Gson
     * from this builder.
     */
    public static final GsonBuilder defaultGsonBuilder = GsonUtil.defaultGsonBuilder();
    /**
     * Matches a quoted "/Date(n)/" string where n is an optional minus sign followed by digits;
     * group 1 captures n.
     */
    private static final String REPLACE_DATE_FORMAT = "\"/Date\\((-?[0-9]+)\\)/\"";
    private static final int MAX_LOOP_COUNT = 1000;

    public static GsonBuilder defaultGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter());
        builder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        builder.registerTypeAdapter(Calendar.class, new CalendarTypeAdapter());
        builder.registerTypeAdapter(Object.class, new ObjectTypeAdapter());
        builder.registerTypeAdapter(Map.class, new MapTypeAdapter());
        builder.registerTypeAdapter(Set.class, new SetTypeAdapter());
        builder.serializeSpecialFloatingPointValues();
        builder.enableComplexMapKeySerialization();
        return builder;
    }

    public static <T> String toJson(T obj, Type type) {
        return replaceDate(defaultGsonBuilder.create().toJson(obj, type));
    }

    public static <T> String toJson(Object obj) {
        return replaceDate(defaultGsonBuilder.create().toJson(obj));
    }

    public static <T> T fromJson(String json, Class<T> clz) {
        return defaultGsonBuilder.create().fromJson(json, clz);
    }

    public static <T> T fromJson(String json, Type type) {
        return defaultGsonBuilder.create().fromJson(json, type);
    }

    /**
     * Rewrites one match per pass. "/Date(1500)/" becomes "\/Date(1500)\/". Each pass rescans from
     * the start, which finds the next date because a rewritten string no longer matches. The
     * counter stops the loop after at most 1002 replacements, leaving any later dates as they are.
     */
    private static String replaceDate(String json) {
        Pattern p = Pattern.compile(REPLACE_DATE_FORMAT);
        int i = 0;
        while (true) {
            Matcher m = p.matcher(json);
            if (!m.find()) {
                break;
            }
            json = m.replaceFirst("\"\\\\/Date(" + m.group(1) + ")\\\\/\"");
            if (i++ > MAX_LOOP_COUNT) {
                break;
            }
        }
        return json;

    }

    /**
     * Reads the JSON into a new instance of clz. The reader runs in lenient mode, and its previous
     * leniency is restored afterwards. Any failure, including nested ones, is wrapped in a
     * SystemException carrying the original JSON.
     */
    public static <T> T fromJsonComplexType(String json, Class<T> clz) {
        StringReader reader = new StringReader(json);
        JsonReader jsonReader = new JsonReader(reader);
        boolean oldLenient = jsonReader.isLenient();
        jsonReader.setLenient(true);
        try {
            jsonReader.peek();
            return GsonUtil.<T> read(jsonReader, clz);
        } catch (Exception e) {
            throw new SystemException("P132S367", e, json);
        } finally {
            jsonReader.setLenient(oldLenient);
        }
    }

    /**
     * A JSON null yields null. Otherwise clz needs an accessible no-arg constructor, since the
     * instance is created before the object is opened. Only fields declared directly on clz are
     * matched; inherited fields are never filled. Names with no matching field are skipped.
     */
    @SuppressWarnings("unchecked")
    private static <T> T read(JsonReader in, Class<? extends Object> clz) throws IOException, InstantiationException,
            IllegalAccessException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        Object instance = clz.newInstance();
        final java.lang.reflect.Field[] fields = clz.getDeclaredFields();
        try {
            in.beginObject();
            while (in.hasNext()) {
                String jsonfield = in.nextName();
                java.lang.reflect.Field field = getNextField(jsonfield, fields);
                if (field == null) {
                    in.skipValue();
                    continue;
                }
                setFieldValue(instance, field, in);
            }
        } catch (IllegalStateException e) {
            throw new SystemException("P132S367", e);
        } finally {
            in.endObject();
        }
        return (T) instance;
    }

    /**
     * Chooses a decoder from the JSON token and the field's declared type. Values of complex types
     * are parsed into a tree and each object is re-read through fromJsonComplexType, so
     * DataServiceColumn names apply at every level. Everything else goes to the Gson adapter for
     * the field's full generic type.
     */
    @SuppressWarnings("unchecked")
    private static <T> Object fieldRead(JsonReader in, java.lang.reflect.Field field) throws IOException {
        JsonToken peek = in.peek();
        if (peek == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        Type genericFieldType = field.getGenericType();
        final TypeAdapter<T> adapter = getTypeAdapter(genericFieldType);
        Class fieldClass = null;
        ParameterizedType pt = null;
        Type genericType = null;
        // For a parameterized field such as List<Item>, fieldClass becomes List and genericType
        // becomes Item. For a plain field, genericType stays null, so the collection branch below
        // falls through to the adapter.
        if (genericFieldType instanceof ParameterizedType) {
            pt = (ParameterizedType) genericFieldType;
            fieldClass = (Class<?>) pt.getRawType();
            genericType = pt.getActualTypeArguments()[0];
        } else {
            fieldClass = (Class<?>) field.getType();
        }
        switch (peek) {
            case BEGIN_ARRAY: {
                if (fieldClass.isArray()) {
                    if (isComplexType(fieldClass.getComponentType())) {
                        JsonElement arrvalue = Streams.parse(in);
                        JsonArray jsonarray = arrvalue.getAsJsonArray();
                        Object array = Array.newInstance(fieldClass.getComponentType(), jsonarray.size());
                        int i = 0;
                        for (JsonElement jsonElement : jsonarray) {
                            Array.set(array, i,
                                    fromJsonComplexType(jsonElement.toString(), fieldClass.getComponentType()));
                            i++;
                        }
                        return array;
                    } else {
                        return adapter.read(in);
                    }
                } else {
                    if (genericType instanceof Class && isComplexType((Class<?>) genericType)) {
                        JsonElement arrvalue = Streams.parse(in);
                        JsonArray jsonarray = arrvalue.getAsJsonArray();
                        // The result is always an ArrayList, so the field's declared type must
                        // accept one.
                        List<Object> list = new ArrayList<Object>();
                        for (JsonElement jsonElement : jsonarray) {
                            Object obj = fromJsonComplexType(jsonElement.toString(), (Class<?>) genericType);
                            list.add(obj);
                        }
                        return list;
                    } else {
                        return adapter.read(in);
                    }
                }
            }
            case BEGIN_OBJECT: {
                if (isComplexType(fieldClass)) {
                    JsonElement objvalue = Streams.parse(in);
                    return fromJsonComplexType(objvalue.toString(), fieldClass);
                } else {
                    return adapter.read(in);
                }
            }
            case STRING:
                return adapter.read(in);
            case NUMBER:
                return adapter.read(in);
            case BOOLEAN:
                return adapter.read(in);
            case NULL:
                return null;
            // Tokens that cannot start a value, such as END_OBJECT or NAME, raise an error
            // describing the reader position.
            default:
                throw new SystemException("P132S367", in.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> TypeAdapter<T> getTypeAdapter(Type typeOfSrc) {
        return (TypeAdapter<T>) defaultGsonBuilder.create().getAdapter(TypeToken.get(typeOfSrc));
    }

    /**
     * Treats a class as complex when at least one non-transient declared field carries
     * DataServiceColumn. Inherited fields are not examined.
     */
    private static boolean isComplexType(Class classz) {
        final java.lang.reflect.Field[] fields = classz.getDeclaredFields();
        for (java.lang.reflect.Field field : fields) {
            field.setAccessible(true);
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            final DataServiceColumn anno = field.getAnnotation(DataServiceColumn.class);
            if (anno != null) {
                return true;
            } else {
                continue;
            }
        }
        return false;
    }

    /**
     * Returns the first non-transient field whose DataServiceColumn name or Java name equals the
     * JSON name, ignoring case. When several fields qualify, declaration order decides. The
     * setAccessible call lets setFieldValue write private fields.
     */
    private static <T> Field getNextField(String jsonfield, java.lang.reflect.Field[] fields) {
        for (java.lang.reflect.Field field : fields) {
            field.setAccessible(true);
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            final DataServiceColumn anno = field.getAnnotation(DataServiceColumn.class);
            if (anno != null && jsonfield.equalsIgnoreCase(anno.name())) {
                return field;
            } else if (field.getName().equalsIgnoreCase(jsonfield)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Any failure while reading or assigning a value, including nested parse errors, is rethrown
     * as a SystemException with the reader's position text.
     */
    private static void setFieldValue(Object obj, java.lang.reflect.Field field, JsonReader in) {
        try {
            Object value = fieldRead(in, field);
            field.set(obj, value);
            return;
        } catch (Exception e) {
            throw new SystemException("P132S367", e, in.toString());
        }
    }

}
