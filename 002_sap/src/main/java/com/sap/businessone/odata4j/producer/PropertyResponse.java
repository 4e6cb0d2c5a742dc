/*
 * Response carrying one property whose value type is left open.
 */
package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OProperty;

public interface PropertyResponse extends BaseResponse {
    OProperty<?> getProperty();
}
