/*
 * Writes a single entity as the content, through the shared entity writer.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.odataframework.web.http.UriInfo;

/**
 * One entity.
 */
public class JsonEntryFormatWriter extends JsonFormatWriter<EntityResponse> {

	public JsonEntryFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, EntityResponse target) {
		// Unlike the other writers, opens no wrapping object; writeOEntity produces the object
		// itself.
		writeOEntity(uriInfo, jw, target.getEntity());
	}
}
