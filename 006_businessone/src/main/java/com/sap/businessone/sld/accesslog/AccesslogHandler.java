/*
 * Declares the single callback that receives a filled access log record.
 */
package com.sap.businessone.sld.accesslog;

public interface AccesslogHandler {
	public void initAccessLog(AccessLog alog);
}
