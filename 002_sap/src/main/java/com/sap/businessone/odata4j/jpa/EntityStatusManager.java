package com.sap.businessone.odata4j.jpa;

/**
 * Declares no methods, so implementing it adds only a type marker.
 */
public interface EntityStatusManager {
}
