/*
 * Response that carries exactly one OEntity through a single getter.
 */
package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OEntity;

public interface EntityResponse extends BaseResponse {
	OEntity getEntity();
}
