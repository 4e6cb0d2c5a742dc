/*
 * Mutable Event that EventBuilder fills in. The type is fixed at construction, the creation time
 * is taken when the object is made, the level defaults to INFO, and properties live in a private
 * hash map.
 */
package com.sap.businessone.sld.event;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GenericEventImpl implements Event {
    private EventType eventType;
    private String targetResourceId;
    private EventLevel eventLevel = EventLevel.INFO;
    private Map<String, String> properties = new HashMap<>();
    private LocalDateTime creationTime = LocalDateTime.now();

    public GenericEventImpl(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public EventType getType() {
        return eventType;
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Set<Map.Entry<String, String>> getAllProperties() {
        // Returns the map's live entry set, so later setProperty calls show up in a set already
        // obtained.
        return properties.entrySet();
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public LocalDateTime getCreationTime() {
        return creationTime;
    }

    @Override
    public EventLevel getLevel() {
        return eventLevel;
    }

    public void setEventLevel(EventLevel eventLevel) {
        this.eventLevel = eventLevel;
    }

    @Override
    public String getTargetResourceId() {
        return targetResourceId;
    }

    public void setTargetResourceId(String targetObjId) {
        this.targetResourceId = targetObjId;
    }

}
