/*
 * Writes one link as an object with a "uri" member; the static helper is shared with the writer
 * for several links.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.format.SingleLink;
import com.sap.odataframework.web.http.UriInfo;

/**
 * A link: {"uri": uri}.
 */
public class JsonSingleLinkFormatWriter extends JsonFormatWriter<SingleLink> {

	public JsonSingleLinkFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, SingleLink target) {
		writeLink(jw, target);
	}

	/**
	 * Package-private and static so the writer for several links can reuse it without an instance.
	 */
	static void writeLink(JsonWriter jw, SingleLink link) {
		jw.startObject();
		jw.writeName("uri");
		jw.writeString(link.getUri());
		jw.endObject();
	}
}
