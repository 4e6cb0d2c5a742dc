package com.sap.businessone.odata4j.web;

import javax.servlet.http.HttpServletRequest;

/**
 * A proxy wrapper for <code>HttpServletRequest</code>.
 */
public interface HttpServletRequestProxy extends HttpServletRequest {
    /**
     * Returns the target <code>HttpServletRequest</code> for the current wrapper
     * instance.
     */
    public HttpServletRequest getTargetHttpServletRequest();
}
