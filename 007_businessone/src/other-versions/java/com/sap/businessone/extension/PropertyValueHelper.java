/*
 * Stores a property's allowed values as a JSON object of display value to value and checks a value
 * against that stored list.
 */
package com.sap.businessone.extension;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyValueHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(PropertyValueHelper.class);

	/**
	 * The TypeToken tells Gson to write the map as a plain JSON object, such as {"Yes":"Y"}.
	 */
	public static String formatToJsonString(Map<String, String> nameValueMap) {
		Type type = new TypeToken<Map<String, String>>(){}.getType();
		return new Gson().toJson(nameValueMap,type);
	}
	
	/**
	 * Only the JSON values are collected, not the display-name keys. Parse errors are logged
	 * rather than thrown, so bad input returns whatever was gathered before the error, often an
	 * empty set.
	 */
	public static Set<String> getValidValuesSet(String validValuesInfo) {
		Set<String> valuesSet = new HashSet<>();
		if(StringUtils.isEmpty(validValuesInfo))
			return valuesSet;
		try {
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(validValuesInfo);
			if(element.isJsonObject()) {
				JsonObject obj = element.getAsJsonObject();
				Set<Map.Entry<String, JsonElement>> jsonEntrySet = obj.entrySet();
				for(Map.Entry<String, JsonElement> pair : jsonEntrySet) {
					JsonElement valElement = pair.getValue();
					valuesSet.add(valElement.getAsString());
				}
			}
		} catch (Exception e) {
			logger.error("Error while parsing json string:",e);
		}
		return valuesSet;
	}
	
	
	public static boolean isInValidValueList(String value, String validValuesInfo) {
		Set<String> validValues = getValidValuesSet(validValuesInfo);
		// An empty or unreadable list puts no limit on the value. With {"Yes":"Y"}, "Y" passes but
		// "Yes" fails, because only values are compared.
		return (validValues.size() == 0) || (validValues.contains(value));
	}
}
