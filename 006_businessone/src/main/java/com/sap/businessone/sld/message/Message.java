/*
 * Serializable value object for one message. Its four string properties are exposed to the data
 * service under the column names Key, Category, Severity and Content.
 */
package com.sap.businessone.sld.message;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.io.Serializable;

/**
 * One user-facing message kept in the HTTP session until the client reads it with GetMessageList.
 * Category and severity hold the names of MessageCategory and MessageSeverity constants.
 */
public class Message implements Serializable {

	/**
	 * Fixed so that a serialized message, such as one held in a persisted session, still
	 * deserializes after a rebuild whose fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	@DataServiceColumn(name = "Key")
	private String key;

	@DataServiceColumn(name = "Category")
	private String category;

	/**
	 * Holds a name, not the enum itself, so the setter stores any string as given, even one that
	 * names no MessageSeverity constant.
	 */
	@DataServiceColumn(name = "Severity")
	private String severity;

	@DataServiceColumn(name = "Content")
	private String content;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
