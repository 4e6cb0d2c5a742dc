/*
 * Writes logon audit lines to the SLF4J logger from an access log record. A null record or an
 * empty function name is ignored. Names are matched case-insensitively. The two user logons log
 * the account from argument 0. logonBySBOUser logs the instance, company and account from
 * arguments 0, 1 and 2. Any other name logs nothing.
 */
package com.sap.businessone.sld.accesslog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogFileHandler implements AccesslogHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(AccessLogFileHandler.class);

	@Override
	public void initAccessLog(AccessLog accessLog) {
		if (accessLog == null || accessLog.funcName == null
				|| accessLog.funcName.isEmpty()) {
			return;
		}

		if (accessLog.funcName.equalsIgnoreCase("logonBySystemUser")
				|| accessLog.funcName.equalsIgnoreCase("logonByNamedUser")) {
			logger.info(String.format("Log on %s with Account: %s from %s",
					accessLog.result, accessLog.arguments[0],
					accessLog.remoteAddr));
		} else if (accessLog.funcName.equalsIgnoreCase("logonBySBOUser")) {
			logger.info(String
					.format("Log on Company: %s on DB Instance: %s %s, with Account: %s from %s",
							accessLog.arguments[1], accessLog.arguments[0],
							accessLog.result, accessLog.arguments[2],
							accessLog.remoteAddr));
		}

	}
}
