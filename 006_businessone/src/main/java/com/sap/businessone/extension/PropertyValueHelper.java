/*
 * Converts a property's valid values between a display-to-value map and its JSON text with Gson,
 * and checks a value against that list. formatToJsonString writes the map, getValidValuesSet reads
 * the values back, and isInValidValueList treats an empty list as no restriction.
 */
package com.sap.businessone.extension;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyValueHelper {
    private static final Logger logger = LoggerFactory.getLogger(PropertyValueHelper.class);

    @SuppressWarnings("serial")
    public static String formatToJsonString(Map<String, String> nameValueMap) {
        // The TypeToken keeps the generic type, so Gson writes a plain JSON object such as
        // {"Yes":"Y"}.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        return new Gson().toJson(nameValueMap, type);
    }

    public static Set<String> getValidValuesSet(String validValuesInfo) {
        Set<String> valuesSet = new HashSet<String>();
        if (StringUtils.isEmpty(validValuesInfo)) {
            return valuesSet;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(validValuesInfo);
            // Only the values are kept, not the display names: {"Yes":"Y","No":"N"} gives
            // {"Y","N"}. Text that is not a JSON object gives an empty set, and a parse error is
            // logged and returns what was gathered so far.
            if (element.isJsonObject()) {
                JsonObject obj = (JsonObject) element;
                Iterator<Entry<String, JsonElement>> iterator = obj.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, JsonElement> pair = iterator.next();
                    JsonElement valElement = pair.getValue();
                    valuesSet.add(valElement.getAsString());
                }
            }
        } catch (Exception e) {
            logger.warn("::PropertyValueHelper::getValidValuesSet::validValuesInfo:{}::Error while parsing json string", validValuesInfo, e);
        }

        return valuesSet;
    }

    public static boolean isInValidValueList(String value, String validValuesInfo) {
        Set<String> validValues = getValidValuesSet(validValuesInfo);

        // With no valid values any value passes, so "X" is accepted for an empty list but rejected
        // for {"Y","N"}.
        return validValues.size() == 0 || validValues.contains(value);
    }
}
