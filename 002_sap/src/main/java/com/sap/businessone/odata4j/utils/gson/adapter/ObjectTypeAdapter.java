/*
 * Reads any JSON value declared as Object without converting it. There is no serializer here, so
 * writing is left to Gson.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

/**
 * A value read into an Object stays the Gson JsonElement it was (JsonPrimitive, JsonArray,
 * JsonObject), so the reader converts it later to the type it needs.
 */
public class ObjectTypeAdapter implements JsonDeserializer<Object> {

	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// JSON null becomes a Java null rather than a JsonNull element, so callers can test for it
		// with == null.
		return json.isJsonNull() ? null : json;
	}
}
