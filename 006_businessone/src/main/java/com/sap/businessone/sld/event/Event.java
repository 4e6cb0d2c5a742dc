/*
 * Read-only view of an event: its type, severity, string properties, creation time and target
 * resource id.
 */
package com.sap.businessone.sld.event;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

public interface Event {

	EventType getType();

	EventLevel getLevel();
	
	String getProperty(String name);
	
	Set<Map.Entry<String,String>> getAllProperties();
	
	LocalDateTime getCreationTime();
	
	String getTargetResourceId();
}
