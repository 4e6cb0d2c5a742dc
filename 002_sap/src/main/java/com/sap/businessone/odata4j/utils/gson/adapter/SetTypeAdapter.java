/*
 * Lets Gson write any Set as a JSON array and read a JSON array or object back into a Set. Writing
 * hands each element to the Gson context under its runtime class. Reading does not convert
 * elements to Java types: they stay Gson JsonElement nodes, gathered by handleArray for arrays and
 * by handleObject for everything else.
 */
package com.sap.businessone.odata4j.utils.gson.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SetTypeAdapter implements JsonSerializer<Set>, JsonDeserializer<Set>
{
    @Override
    public JsonElement serialize(Set set, Type typeOfSrc, JsonSerializationContext context) 
    {
        JsonArray map = new JsonArray();
        for (Object obj: set)
        {
            // A null element has no runtime class to serialize with, so it is written as JSON
            // null.
            if(obj == null)
            {
                JsonNull jn = JsonNull.INSTANCE;
                map.add(jn);
            }
            else
            {
                // The runtime class, not the set's declared element type, picks the serializer, so
                // subclass fields are written too.
                Type childType = obj.getClass();
                map.add(context.serialize(obj, childType));
            }
        }

        return map;
    }

    @Override
    public Set deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
    {
        // JSON null gives a null Set, not an empty one; a JSON primitive reaches getAsJsonObject,
        // which throws IllegalStateException.
        if(json.isJsonNull())
        {
            return null;
        }
        
        //If array
        if(json.isJsonArray())
            return handleArray(json);
        //Else if Object
        else
            return handleObject(json.getAsJsonObject(), context);
    }
    
    private Set handleArray(JsonElement json)
    {
        // LinkedHashSet keeps array order, and JsonElement equality decides duplicates, so [1,1]
        // becomes a one-element set and repeated nulls collapse to one JsonNull.
        Set<Object> set = new LinkedHashSet<Object>(); 
        JsonArray jarr = json.getAsJsonArray();
        for(JsonElement jsonElement: jarr)
        {
            // Every branch adds the element node itself; the checks only choose the typed getter.
            if(jsonElement.isJsonArray())
            {
                set.add(jsonElement.getAsJsonArray());
            }
            else if(jsonElement.isJsonPrimitive())
            {
                set.add(jsonElement.getAsJsonPrimitive());
            }
            else if(jsonElement.isJsonNull())
            {
                set.add(jsonElement.getAsJsonNull());
            }
            else
            {
                // Only objects are left here.
                set.add(jsonElement.getAsJsonObject());
            }
        }

        return set;
    }
    
    private Set<Object> handleObject(JsonObject json, JsonDeserializationContext context)
    {
        // Field names are dropped and only values kept, in no defined order; e.g. {"a":1,"b":1}
        // yields a single primitive 1.
        Set<Object> set = new HashSet<Object>();
        JsonObject jsonObject = json.getAsJsonObject();
        for(Map.Entry<String, JsonElement> entry: jsonObject.entrySet())
        {
            set.add(entry.getValue());
        }
        
        return set;
    }
}
