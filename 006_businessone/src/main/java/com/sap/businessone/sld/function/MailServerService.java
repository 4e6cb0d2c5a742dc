/*
 * Checks whether a mail server is reachable by opening a plain TCP connection to a host and port.
 * The web method rejects missing parameters and builds the socket address. The static check
 * connects and reports the outcome as a boolean. getMailServerSocketAddress derives that address
 * from a stored MailServer configuration.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.MailServer;
import com.sap.businessone.sld.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("MailServerService")
public class MailServerService {

	private static final Logger logger = LoggerFactory
			.getLogger(MailServerService.class);

	/**
	 * Exposed as an unbound, non-side-effecting OData function. A missing server name or port
	 * raises an ODataServiceException instead of returning false.
	 */
	@WebMethod(name = "TestMailServerConnection", parameters = { "ServerName",
			"Port" }, isBindable = false, isSideEffecting = false)
	public boolean testMailServerConnection(String serverName,
			Integer port) {

		if (serverName == null) {
			throw new ODataServiceException(HttpURLConnection.HTTP_BAD_GATEWAY);
		} else if (port == null) {
			throw new ODataServiceException(HttpURLConnection.HTTP_BAD_GATEWAY);
		} else {
			return testMailServerConnection(new InetSocketAddress(serverName,
					port));
		}

	}

	public static boolean testMailServerConnection(InetSocketAddress addr) {

		if (null == addr) {
			throw new ODataServiceException(HttpURLConnection.HTTP_BAD_GATEWAY);
		}

		boolean status = false;

		Socket client = null;

		// The result is true only when the connect completes within 3000 ms and the later close
		// raises nothing. Any failure is logged as a warning and becomes false rather than an
		// exception.
		try {
			client = new Socket();
			client.connect(addr, 3000);

			status = true;

		} catch (Exception ex) {
			status = false;

			logger.warn(LogUtils.getCurMethod() + "socket connect error::", ex);
		} finally {
			try {
				// Only a connected socket is closed. An exception while closing also turns the
				// result to false.
				if (null != client && client.isConnected()) {
					client.close();
				}
			} catch (Exception ex) {
				status = false;
				logger.warn(LogUtils.getCurMethod() + "socket close::", ex);
			}
		}

		return status;
	}

	/**
	 * The plain SMTP port is checked after the SSL port, so when both are set the plain one wins;
	 * for example, SSL 465 and plain 25 give 25. The result is null when there is no SMTP host,
	 * when neither port is set, or when the hostname is empty.
	 */
	public static InetSocketAddress getMailServerSocketAddress(MailServer ms) {

		String host = null;
		Integer port = null;

		if (ms.getSmtpHost() == null) {
			return null;
		} else {
			if (ms.getSmtpSslPort() != null) {
				port = ms.getSmtpSslPort();
			}
			if (ms.getSmtpPort() != null) {
				port = ms.getSmtpPort();
			}
			if (port == null) {
				return null;
			} else {
				host = ms.getSmtpHost().getHostname();
			}
		}

		if (StringUtils.isNotEmpty(host) && port != null) {
			return new InetSocketAddress(host, port);
		}else {
			return null;
		}
	}

}
