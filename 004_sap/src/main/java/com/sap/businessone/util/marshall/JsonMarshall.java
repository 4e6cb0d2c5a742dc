/*
 * Converts objects of one class to and from JSON text through a single Gson instance built in the
 * constructor. Only fields that carry Gson's Expose annotation and are neither static nor public
 * are written or read.
 */
package com.sap.businessone.util.marshall;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

public class JsonMarshall<T> implements Marshaller<T, String> {

    private Class<T> entityClass;
    private Gson gson;

    public JsonMarshall(Class<T> clazz) {
        entityClass = clazz;
        // Both rules apply together, so a field must be non-public, non-static and annotated to
        // take part.
        gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PUBLIC)
                .excludeFieldsWithoutExposeAnnotation().create();
    }

    @Override
    public String marshall(T t) {
        return gson.toJson(t);
    }

    @Override
    public T unmarshall(String content) {
        return gson.fromJson(content, entityClass);
    }

    public String marshallList(List<T> objects) {
        return gson.toJson(objects);
    }

    /**
     * The type argument must describe the whole list, such as a Gson TypeToken type for List of
     * the entity, because entityClass alone describes a single element.
     */
    public List<T> unmarshallList(String content, Type type) {
        return gson.fromJson(content, type);
    }
}
