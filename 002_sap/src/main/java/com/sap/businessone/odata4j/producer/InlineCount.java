/*
 * Two-valued setting for inline counting: NONE or ALLPAGES.
 */
package com.sap.businessone.odata4j.producer;

public enum InlineCount {
    NONE,
    ALLPAGES;
}
