/*
 * Serializes an event into a JSON string nested under one "LandscapeNotification" object. The
 * object holds the event type name, the target resource id and level when they are non-null, and
 * then every extra property of the event.
 */
package com.sap.businessone.sld.event.notify.converter;

import com.google.gson.JsonObject;
import com.sap.businessone.sld.event.Event;

import java.util.Map;

/**
 * 
 * Convert event to gson message
 * 
 */
public class DefaultMsgConverter implements MessageConverter {

	/**
	 * Extra properties are added after Type, ID and Level. Gson's JsonObject keeps one value per
	 * key, so a property named "Type", "ID" or "Level" replaces the value set above it.
	 */
	@Override
	public String toMessage(Event event) {

		JsonObject detailObj = new JsonObject();
		detailObj.addProperty("Type", event.getType().name());
		if (event.getTargetResourceId() != null) {
			detailObj.addProperty("ID", event.getTargetResourceId());
		}

		if (event.getLevel() != null) {
			detailObj.addProperty("Level", event.getLevel().toString());
		}

		for (Map.Entry<String, String> property : event.getAllProperties()) {
			detailObj.addProperty(property.getKey(), property.getValue());
		}

		JsonObject rootObj = new JsonObject();
		rootObj.add("LandscapeNotification", detailObj);

		return rootObj.toString();
	}

}
