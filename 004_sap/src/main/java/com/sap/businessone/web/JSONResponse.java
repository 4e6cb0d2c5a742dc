/*
 * Holds a return code, a text and extra information for a servlet reply and converts them to and
 * from a small JSON object. toJSON builds the object through JSONUtil.buildSingleElement, and
 * fromJSON reads it back by plain string splitting rather than a JSON parser. Static helpers wrap
 * a list of strings or a string map into fixed JSON shapes.
 */
package com.sap.businessone.web;

import com.sap.businessone.util.JSONUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONResponse {
	private String returnCode;
	private String text;
	private String additionalInfo;

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getText() {
		return text;
	}

	public void setText(String description) {
		this.text = description;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Reads only input wrapped in braces and splits pairs on commas and colons. Keys are compared
	 * exactly without stripping quotes, so {returnCode:0,text:ok} sets two fields while a quoted
	 * key like "text" matches nothing. Unknown keys are skipped.
	 */
	public void fromJSON(String jsonStrValue) {
		if (jsonStrValue == null || jsonStrValue.isEmpty()) {
			return;
		}
		if(jsonStrValue.startsWith("{") && jsonStrValue.endsWith("}")){
			StringBuilder sb = new StringBuilder(jsonStrValue);
			// remove open curly
			sb.deleteCharAt(0);
			// remove closing curly
			sb.deleteCharAt(sb.length() - 1);

			String[] attributes = sb.toString().split(",");

			for(String attrArray : attributes){
				String[] attr = attrArray.split(":");

				if(attr[0].equals("returnCode")){
					this.returnCode = attr[1];
					continue;
				}

				if(attr[0].equals("text")){
					this.text = attr[1];
					continue;
				}

				if(attr[0].equals("additionalInfo")){
					this.additionalInfo = attr[1];
					continue;
				}
			}
		}
	}

	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		JSONUtil.buildSingleElement(sb, "returnCode", this.returnCode);
		JSONUtil.buildSingleElement(sb, "text", this.text);
		JSONUtil.buildSingleElement(sb, "additionalInfo", this.additionalInfo);

		// Drops a comma left after the last element so the object does not end in ",}".
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}

		sb.append("}");
		return sb.toString();
	}

	protected boolean isEmpty(String strValue) {
		if (strValue == null || strValue.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Appends one "name":"value", pair with a trailing comma, for example "a":"", for a null
	 * value, so the caller must trim the final comma.
	 */
	protected void toJSONSegment(StringBuilder sb, String name, String value) {
		if (sb == null) {
			return;
		}
		String tmp = (value == null ? "" : value);
		sb.append("\"" + name + "\":").append("\"" + tmp + "\",");
	}

	/**
	 * A null or empty list gives "{}", and ["x","y"] gives {"list":["x","y"]}; the last item is
	 * written outside the loop so no comma follows it.
	 */
	public static String toJsonList(List<String> lstData) {
		if (lstData == null || lstData.isEmpty()) {
			return "{}";
		}

		StringBuilder json = new StringBuilder("");
		json.append("{\"list\":[");

		int size = lstData.size();
		for (int i = 0; i < size - 1; i++) {
			json.append("\"" + lstData.get(i) + "\"");
			json.append(",");
		}

		json.append("\"" + lstData.get(size - 1) + "\"").append("]}");

		return json.toString();
	}

	/**
	 * A null map gives "{}", while an empty map gives {"map":[]}. Each entry becomes an object
	 * with key and value members.
	 */
	public static String toJsonMap(Map<String, String> mapData) {
		if (mapData == null) {
			return "{}";
		}

		StringBuilder json = new StringBuilder("{\"map\":[");

		Iterator<Map.Entry<String, String>> it = mapData.entrySet().iterator();
		int size = mapData.size();

		int i = 1;
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();

			// escape backslashes
			String key = entry.getKey();
			if (entry.getKey().contains("\\")) {
				// The regex matches one backslash and the replacement writes two, so a\b is
				// written as a\\b.
				key = entry.getKey().replaceAll("\\\\", "\\\\\\\\");
			}

			String value = entry.getValue();
			if (entry.getValue().contains("\\")) {
				value = entry.getValue().replaceAll("\\\\", "\\\\\\\\");
			}

			json.append("{\"key\":\"" + key + "\", " + "\"value\":\"" + value + "\"}");

			// The counter starts at 1, so a comma follows every entry except the size-th, the
			// last.
			if (i < size) {
				json.append(",");
			}

			i++;
		}

		json.append("]}");
		return json.toString();
	}
}
