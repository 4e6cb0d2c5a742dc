/*
 * Loads the authorization configuration by unmarshalling an XML resource from the classpath with
 * JAXB, using the configured path or a default one.
 */
package com.sap.businessone.sld.ac.meta.srv.impl;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;
import com.sap.businessone.sld.ac.meta.srv.IAuthorizationConfigProvider;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load authorization config from xml in classpath
 *
 */
public class XmlAuthorizationConfigProvider implements IAuthorizationConfigProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlAuthorizationConfigProvider.class);

	private static final String DEFAULT_PATH = "META-INF/authorization.xml";

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public AuthorizationConfig getAuthorizationConfig() {

		// A blank path is overwritten with the default, so getPath afterwards reports the location
		// actually used.
		if (StringUtils.isBlank(path)) {
			path = DEFAULT_PATH;
		}

		try {
			// A new JAXB context is created on every call, so each call rereads and reparses the
			// resource.
			JAXBContext context = JAXBContext.newInstance(AuthorizationConfig.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			InputStream is = getClass().getClassLoader().getResourceAsStream(path);
			AuthorizationConfig config = (AuthorizationConfig) unmarshaller.unmarshal(is);
			return config;
		} catch (JAXBException e) {
			LOGGER.error("Error occurs during authorization config initialization", e);
		}

		// Reached only after a JAXBException, which is logged, so callers get null instead of an
		// exception.
		return null;
	}
}
