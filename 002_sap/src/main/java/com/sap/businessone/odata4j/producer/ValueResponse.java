/*
 * Generic response carrying a single value of type T.
 */
package com.sap.businessone.odata4j.producer;

public interface ValueResponse<T> extends BaseResponse {
    T getValue();
}
