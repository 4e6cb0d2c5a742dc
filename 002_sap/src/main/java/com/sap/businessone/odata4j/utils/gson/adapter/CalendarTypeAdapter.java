/*
 * Lets Gson write and read Calendar values as the OData date string. serialize writes only the
 * instant as epoch milliseconds, so the Calendar's own time zone is not carried. deserialize cuts
 * those digits out of the string again and sets them on a fresh Calendar.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import java.lang.reflect.Type;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Calendars travel in the OData JSON form "/Date(milliseconds)/"; a read one is in the default
 * time zone.
 */
public class CalendarTypeAdapter implements JsonSerializer<Calendar>, JsonDeserializer<Calendar> {

	public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive("/Date(" + src.getTimeInMillis() + ")/");
	}

	public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Takes the text between "/Date(" and the first ")", so "/Date(1500000000000)/" gives
		// "1500000000000". If a marker is missing, the result is null and Long.parseLong then
		// throws NumberFormatException.
		String millis = StringUtils.substringBetween(json.getAsString(), "/Date(", ")");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(millis));
		return calendar;
	}
}
