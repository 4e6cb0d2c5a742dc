/*
 * Writes a feed: the "results" array first, then the optional count and next link as further
 * members of the same object.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.producer.EntitiesResponse;
import com.sap.odataframework.web.http.UriInfo;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * An entity set: {"results":[entities], "__count":"n", "__next":uri}; the count only for
 * $inlinecount=allpages, the next link (the request URI with $skipToken) only when more entities
 * follow.
 */
public class JsonFeedFormatWriter extends JsonFormatWriter<EntitiesResponse> {

	public JsonFeedFormatWriter(String jsonpCallback) {
		super(jsonpCallback);
	}

	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter jw, EntitiesResponse target) {
		jw.startObject();
		writeResults(uriInfo, jw, target.getEntities());
		if (target.getInlineCount() != null) {
			// A separator is needed because "results" is always written before this member.
			jw.writeSeparator();
			jw.writeName("__count");
			// Written as a JSON string, so a count of 5 becomes "5".
			jw.writeString(target.getInlineCount().toString());
		}
		// Without a request URI no next link is written, even when a skip token exists.
		if (target.getSkipToken() != null && uriInfo != null) {
			// Replaces any $skipToken already in the request URI instead of adding a second one;
			// the other query parameters are kept.
			String next = UriComponentsBuilder.fromUri(uriInfo.getRequestUri())
					.replaceQueryParam("$skipToken", target.getSkipToken()).build().toUriString();
			jw.writeSeparator();
			jw.writeName("__next");
			jw.writeString(next);
		}
		jw.endObject();
	}
}
