/*
 * Pairs a configuration id with the Java class it names. Only the type is exposed, while toString
 * shows both, including a null id.
 */
package com.sap.businessone.odata4j.config;

/**
 * A class named in the service configuration under an id (entities, functions); the id is null
 * for complex types, which are found through their function imports.
 */
public class ClassInfo {

	private final String id;
	private final Class<?> type;

	public ClassInfo(String id, Class<?> type) {
		this.id = id;
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	@Override
	public String toString() {
		return "ClassInfo [id=" + id + ", type=" + type + "]";
	}
}
