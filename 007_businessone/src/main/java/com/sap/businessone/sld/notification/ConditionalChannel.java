/*
 * Holds a channel and its raw condition as plain properties and turns the condition into a
 * name-to-value map on demand. The map is rebuilt and decoded on every call, so later setCondition
 * calls are always reflected.
 */
package com.sap.businessone.sld.notification;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A subscription channel with the query part the client added to it, e.g. channel
 * "/resources/Items" with condition "$filter=status eq open".
 */
public class ConditionalChannel {

	private String channel;

	private String condition;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * The condition's "name=value" pairs, split at "&" and URL-decoded (UTF-8). A pair without "="
	 * maps its name to an empty value; a null condition gives an empty map.
	 */
	public Map<String, String> getConditionAsMap() throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		// An empty condition also gives an empty map, and the map is mutable and new each time.
		if (condition == null || condition.isEmpty()) {
			return result;
		}
		// split drops trailing empty pieces, and the check below skips inner ones, so "a=1&&b=2"
		// gives two entries.
		for (String pair : condition.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			// Only the first "=" splits: "a=b=c" gives name "a" and value "b=c".
			int index = pair.indexOf('=');
			String name = index == -1 ? pair : pair.substring(0, index);
			String value = index == -1 ? "" : pair.substring(index + 1);
			// Decoding turns "%24filter" into "$filter" and "+" into a space. A repeated name
			// keeps its last value, so "x=1&x=2" gives x=2.
			result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return result;
	}
}
