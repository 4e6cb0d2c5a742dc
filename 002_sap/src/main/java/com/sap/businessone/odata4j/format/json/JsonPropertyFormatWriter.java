/*
 * Writes a single property as the only member of an object, named after the property.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.producer.PropertyResponse;
import com.sap.odataframework.web.http.UriInfo;

/**
 * One property: {"Name": value}.
 */
public class JsonPropertyFormatWriter extends JsonFormatWriter<PropertyResponse> {

	public JsonPropertyFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, PropertyResponse target) {
		// The inner object is needed because writeProperty writes a name and value pair, not a
		// standalone value.
		jw.startObject();
		writeProperty(jw, target.getProperty());
		jw.endObject();
	}
}
