/*
 * Writes the service document as an "EntitySets" array holding only the name of each entity set,
 * in the order the metadata gives them.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.odataframework.web.http.UriInfo;

/**
 * The service document: {"EntitySets":[names]}.
 */
public class JsonServiceDocumentFormatWriter extends JsonFormatWriter<EdmDataServices> {

	public JsonServiceDocumentFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, EdmDataServices target) {
		jw.startObject();
		jw.writeName("EntitySets");
		jw.startArray();
		// Separators go between names only, so an empty metadata gives an empty array.
		boolean first = true;
		for (EdmEntitySet entitySet : target.getEntitySets()) {
			if (!first) {
				jw.writeSeparator();
			}
			first = false;
			jw.writeString(entitySet.getName());
		}
		jw.endArray();
		jw.endObject();
	}
}
