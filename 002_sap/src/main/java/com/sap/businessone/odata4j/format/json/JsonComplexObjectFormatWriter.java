/*
 * Writes a function import's complex result as one member named after the response, holding the
 * object with its type and properties.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.producer.ComplexObjectResponse;
import com.sap.odataframework.web.http.UriInfo;

/**
 * The complex object a function import returns: {"FunctionName": {"__metadata":..., properties}}.
 */
public class JsonComplexObjectFormatWriter extends JsonFormatWriter<ComplexObjectResponse> {

	public JsonComplexObjectFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, ComplexObjectResponse target) {
		jw.startObject();
		jw.writeName(target.getResponseName());
		// The type name for __metadata comes from the object's own type, not from the function
		// import.
		writeComplexObject(jw, target.getObject().getType().getFullyQualifiedTypeName(),
				target.getObject().getProperties());
		jw.endObject();
	}
}
