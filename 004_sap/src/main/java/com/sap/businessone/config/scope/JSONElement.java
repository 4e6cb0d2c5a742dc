/*
 * Package-private set of JSON key strings, one per constant, each returned by getName.
 */
package com.sap.businessone.config.scope;

enum JSONElement {

	COUNT("count"), EDITABLE("editable"), DATASET("dataSet"), INCLUDED("status"), NAME(
			"name");

	private String name;

	JSONElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
