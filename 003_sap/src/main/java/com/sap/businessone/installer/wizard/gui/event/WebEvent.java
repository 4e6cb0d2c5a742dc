/*
 * Describes one GUI event as a type string plus a source id. Only these two fields carry @Expose,
 * so a Gson instance that filters on that annotation reads or writes just them.
 */
package com.sap.businessone.installer.wizard.gui.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;

public final class WebEvent {

	/**
	 * Shared instances with an empty source id, for events that are not tied to any component.
	 */
	public static final WebEvent CANCEL = new WebEvent("cancel", "");
	public static final WebEvent CLOSE = new WebEvent("close", "");
	public static final WebEvent CONFLICT = new WebEvent("conflict", "");
	public static final WebEvent UNAVAILABLE = new WebEvent("unavailable", "");

	@Expose
	@SerializedName("type")
	private String type;

	@Expose
	@SerializedName("source")
	private String sourceId;

	/**
	 * Stays null unless the component constructor was used, so deserialized events have no
	 * component reference.
	 */
	private WebComponent sourceComponent;

	public WebEvent() {
	}

	public WebEvent(String type, String source) {
		this.type = type;
		this.sourceId = source;
	}

	/**
	 * The source must be non-null, and its id is copied once here.
	 */
	public WebEvent(String type, WebComponent source) {
		this(type, source.getId());
		this.sourceComponent = source;
	}

	public String getType() {
		return type;
	}

	public String getSourceId() {
		return sourceId;
	}

	public WebComponent getSource() {
		return sourceComponent;
	}
}
