/*
 * Writes a function import's collection result as a single "results" member, with each item
 * rendered by the shared collection writer.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.producer.CollectionResponse;
import com.sap.odataframework.web.http.UriInfo;

/**
 * The collection a function import returns: {"results":[items]}.
 */
public class JsonCollectionFormatWriter extends JsonFormatWriter<CollectionResponse<?>> {

	public JsonCollectionFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, CollectionResponse<?> target) {
		jw.startObject();
		jw.writeName("results");
		// Items come out as simple JSON values or as complex objects with a __metadata type.
		writeCollection(jw, target.getCollection());
		jw.endObject();
	}
}
