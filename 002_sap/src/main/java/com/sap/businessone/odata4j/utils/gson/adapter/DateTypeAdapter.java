/*
 * Converts java.util.Date to and from the JSON string "/Date(<epoch millis>)/" for Gson.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDateTime;

public class DateTypeAdapter implements JsonSerializer<Date>,  JsonDeserializer<Date>
{

    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) 
    {
        // Epoch milliseconds are obtained through a LocalDateTime in the default time zone; e.g. a
        // Date at epoch 1000 is written as "/Date(1000)/".
        LocalDateTime ldt = new LocalDateTime(src);
        long millis = ldt.toDateTime().getMillis();
        
        return new JsonPrimitive("/Date(" + millis + ")/");
    }

    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        //Remove /Date( )/ from JSON date string
        String millis = StringUtils.substringBetween(json.getAsString(), "/Date(", ")");
        // From "/Date(1000)/" the text "1000" is parsed; if a marker is missing, substringBetween
        // gives null and parseLong throws NumberFormatException.
        return new Date(Long.parseLong(millis));
    }
    
 }
