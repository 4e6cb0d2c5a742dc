/*
 * Marker type shared by the producer's response interfaces; it declares no members.
 */
package com.sap.businessone.odata4j.producer;

@SuppressWarnings("rawtypes")
public interface BaseResponse {

}
