/*
 * Handles raw Map values for Gson in both directions. Writing hands each value back to the Gson
 * context, so any registered adapters apply to nested values. Reading converts no values at all
 * and leaves that to the caller.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * A JSON object read into a raw Map keeps its member order, and its values stay JsonElements;
 * a Map is written as a JSON object whose member names are the keys' text.
 */
@SuppressWarnings("rawtypes")
public class MapTypeAdapter implements JsonSerializer<Map>, JsonDeserializer<Map> {

	public JsonElement serialize(Map map, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject object = new JsonObject();
		for (Object entry : map.entrySet()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
			// A null key becomes the member name "null". Keys with the same text, such as 1 and
			// "1", share one member, and the later entry replaces the earlier one.
			object.add(String.valueOf(e.getKey()), context.serialize(e.getValue()));
		}
		return object;
	}

	public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// A JSON null gives a null map, not an empty one. JSON that is not an object, such as an
		// array, makes getAsJsonObject throw IllegalStateException.
		if (json.isJsonNull()) {
			return null;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
			// A member whose value is JSON null is kept as a key with a Java null value, so
			// containsKey still finds it.
			map.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue());
		}
		return map;
	}
}
