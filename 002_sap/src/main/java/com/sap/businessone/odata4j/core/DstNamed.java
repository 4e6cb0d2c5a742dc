/*
 * Declares one getter, getDstName, for items that carry a second name besides the one the service
 * exposes.
 */
package com.sap.businessone.odata4j.core;

/**
 * Something that has, besides its service name, the name of what it maps to.
 */
public interface DstNamed {

	String getDstName();
}
