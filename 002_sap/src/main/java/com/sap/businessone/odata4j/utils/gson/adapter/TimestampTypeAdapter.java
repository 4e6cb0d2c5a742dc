/*
 * Lets Gson write and read java.sql.Timestamp values as the OData date string, which carries epoch
 * milliseconds only. Reading parses the digits between the markers and builds a Timestamp from
 * them.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import java.lang.reflect.Type;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Timestamps travel in the OData JSON form "/Date(milliseconds)/".
 */
public class TimestampTypeAdapter implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {

	public JsonElement serialize(Timestamp src, Type typeOfSrc, JsonSerializationContext context) {
		// getTime includes whole milliseconds from the nanos, so 12:00:00.123456789 is written
		// with .123 and the remaining nanoseconds are dropped.
		return new JsonPrimitive("/Date(" + src.getTime() + ")/");
	}

	public Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// A missing marker makes substringBetween return null, which Long.parseLong rejects with
		// NumberFormatException. "/Date(0)/" gives the epoch.
		String millis = StringUtils.substringBetween(json.getAsString(), "/Date(", ")");
		return new Timestamp(Long.parseLong(millis));
	}
}
