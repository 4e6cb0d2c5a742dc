package com.sap.odataframework.config;

/**
 * persist type for an entity
 *
 */
public enum PersistType{
	/**
	 * Storage kinds an entity can be declared with.
	 */
	JPA, MEMORY, MIXED};
