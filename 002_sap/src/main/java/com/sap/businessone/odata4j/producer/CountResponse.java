/*
 * Response holding nothing but a count, as a primitive long.
 */
package com.sap.businessone.odata4j.producer;

public interface CountResponse extends BaseResponse {
	long getCount();
}
