/*
 * Writes several links as a "results" array, each element produced by the single-link helper.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.format.SingleLink;
import com.sap.businessone.odata4j.format.SingleLinks;
import com.sap.odataframework.web.http.UriInfo;

/**
 * Links: {"results":[{"uri": uri}, ...]}.
 */
public class JsonSingleLinksFormatWriter extends JsonFormatWriter<SingleLinks> {

	public JsonSingleLinksFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, SingleLinks target) {
		jw.startObject();
		jw.writeName("results");
		jw.startArray();
		boolean first = true;
		// Links come out in the iteration order of the SingleLinks target.
		for (SingleLink link : target) {
			if (!first) {
				jw.writeSeparator();
			}
			first = false;
			JsonSingleLinkFormatWriter.writeLink(jw, link);
		}
		jw.endArray();
		jw.endObject();
	}
}
