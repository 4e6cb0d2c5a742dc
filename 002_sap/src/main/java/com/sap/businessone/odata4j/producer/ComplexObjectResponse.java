/*
 * Response carrying one complex object along with the name it is returned under.
 */
package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OComplexObject;

public interface ComplexObjectResponse extends BaseResponse {
	OComplexObject getObject();
	String getResponseName();
}
