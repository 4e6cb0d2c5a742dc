package com.sap.businessone.licenseProxy.service.impl;

import com.sap.businessone.licenseProxy.service.AppServerInfo;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;
import com.sap.businessone.util.StringUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostServerInfoRuntimeBuilder {

	private static final Log logger = LogFactory.getLogger(HostServerInfoRuntimeBuilder.class);

	private static final String tomcatConf =  FileUtil.getBasePath() + File.separator + "conf" + File.separator + "server.xml";

	private static volatile AppServerInfo hostServerInfo = null;

	/**
	 * Build tomcat server running host name and tomcat server port by searching server xml.
	 *  Cache it and return
	 */
	public static AppServerInfo getHostServerInfo() {
		// Built once and then cached for the life of the class, so later edits to server.xml are
		// not seen.
		if (hostServerInfo == null) {
			synchronized (HostServerInfoRuntimeBuilder.class) {
				if (hostServerInfo == null) {
					hostServerInfo = new AppServerInfo();
                    String address = "localhost";
					//generate hostname from the address
					hostServerInfo.setHostName(StringUtil.getHostFromJdbcUrl(address));

					//grab the port from configuration file --> server.xml
					String tomcatPort = readTomcatPort();
					hostServerInfo.setPort(StringUtil.parseInt(tomcatPort));

					if (logger.isDebugEnabled()) {
						logger.debug("The host server info at runtime is: " + hostServerInfo);
					}
				}
			}
		}

		return hostServerInfo;
	}

    public static String getContainerPort() {
        AppServerInfo hostSrvInfo = getHostServerInfo();
        return String.valueOf(hostSrvInfo.getPort());
    }

    /**
	 * Read listen port from tomcat server.xml, preferring an https connector
	 */
	static String readTomcatPort() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = db.parse(new File(tomcatConf));

			//return value
			String result = null;

			//here we directly find all "Connector" elements
			NodeList nodeList = doc.getElementsByTagName("Connector");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				Element ele = (Element) node;
				String protocol = ele.getAttribute("protocol");
				// skip AJP connectors
				if (!protocol.equalsIgnoreCase("AJP/1.3")) {
					// Each later non-AJP connector overwrites this value until an https one stops
					// the loop.
					result = ele.getAttribute("port");

					//one more try to figure out the real HTTPS port is using
					String scheme = ele.getAttribute("scheme");
					if ("https".equalsIgnoreCase(scheme)) {
						break;
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.info("The port read from server.xml is: " + result);
			}

			return result;
		} catch (Exception e) {
			logger.error("Error on parsing " + tomcatConf, e);
		}

		return null;
	}

}
