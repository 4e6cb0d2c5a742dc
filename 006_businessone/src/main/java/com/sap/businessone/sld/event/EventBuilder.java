/*
 * Assembles Event instances step by step: create() gives an empty builder, the setters and
 * addProperty calls record the type, level, target id and string properties, and build() copies
 * them into a new GenericEventImpl. setTargetResourceObject adds an EntitySetName property and,
 * only when no id was set before it, derives the target id from the object's annotations. So
 * calling setTargetResourceId after it overrides the derived id, while calling it before skips the
 * lookup.
 */
package com.sap.businessone.sld.event;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(EventBuilder.class);
	
	private EventType eventType;
	
	private String targetResourceId;
	
	private EventLevel eventLevel = EventLevel.INFO;
	
	private  Map<String, String> properties = new HashMap<>();
	
	private EventBuilder() {
		
	}
	
	public final static EventBuilder create() {
		return new EventBuilder();
	}
	
	
	/**
	 * Throws when no type was set, while level and target id may stay at their defaults of INFO
	 * and null. Properties are copied entry by entry into the event's own map, so later changes to
	 * this builder do not reach an event already built.
	 */
	public Event build() {
		if(eventType == null) {
			throw new RuntimeException("Event type should be definied at first");
		}
		GenericEventImpl event = new GenericEventImpl(eventType);
		if(eventLevel != null) {
			event.setEventLevel(eventLevel);
		}
        event.setTargetResourceId(targetResourceId);
		
		if(properties != null && !properties.isEmpty())
			properties.entrySet().stream().forEach((entry)->{
				event.setProperty(entry.getKey(), entry.getValue());
			});
		
		return event;
	}

		
	public EventBuilder setEventType(EventType eventType) {
		this.eventType = eventType;
		return this;
	}


	public EventBuilder setEventLevel(EventLevel eventLevel) {
		this.eventLevel = eventLevel;
		return this;
	}


	public EventBuilder addProperty(String key, String value) {
		this.properties.put(key, value);
		return this;
	}
	
	public EventBuilder addProperty(String key, int value) {
		this.properties.put(key, String.valueOf(value));
		return this;
	}

	public EventBuilder setProperties(Map<String, String> props) {
		this.properties.putAll(props);
		return this;
	}

    public EventBuilder setTargetResourceId(String targetResourceId) {
        this.targetResourceId = targetResourceId;
        return this;
    }
    
    /**
     * Stores the number as text, so 42 becomes "42".
     */
    public EventBuilder setTargetResourceId(int targetResourceId) {
        this.targetResourceId = targetResourceId + "";
        return this;
    }
    
    /**
     * Only public fields are checked, and the first one whose DataServiceColumn name is exactly
     * "ID" supplies the id through getInt. If reading it fails, the error is logged and the id
     * stays null.
     */
    public EventBuilder setTargetResourceObject(BaseObject targetObjInst) {
        DataService dataService = targetObjInst.getClass().getAnnotation(DataService.class);
        if(dataService!=null){
            properties.put("EntitySetName", dataService.entitySetName());
        }
        if(targetResourceId == null) {
        	try {
				Field[] fields = targetObjInst.getClass().getFields();
				for(Field field:fields) {
					DataServiceColumn dsColumn = field.getAnnotation(DataServiceColumn.class);
					if(dsColumn!=null) {
						String name = dsColumn.name();
						if(name!=null && name.equals("ID")) {
							targetResourceId = String.valueOf(field.getInt(targetObjInst));
							break;
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error on retrieving value of \"ID\" column", e);
			}
        }
        return this;
    }

}
