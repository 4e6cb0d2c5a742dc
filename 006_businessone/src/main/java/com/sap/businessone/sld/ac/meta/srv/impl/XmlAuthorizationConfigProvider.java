/*
 * Loads the authorization configuration by unmarshalling an XML classpath resource into
 * AuthorizationConfig with JAXB. The resource path comes from setPath and falls back to a fixed
 * default when blank.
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
    // The fallback is written back into path, so later getPath calls return the default too.
    if (StringUtils.isBlank(path)) {
      path = DEFAULT_PATH;
    }
    JAXBContext context;
    try {
      context = JAXBContext.newInstance(AuthorizationConfig.class);
      Unmarshaller unmashaller = context.createUnmarshaller();
      // The resource is resolved through this class's class loader, so the path is a name from the
      // classpath root, not one relative to this package.
      InputStream is = getClass().getClassLoader().getResourceAsStream(path);
      return (AuthorizationConfig) unmashaller.unmarshal(is);
    } catch (JAXBException e) {
      LOGGER.error("::JoinCondition::getAuthorizationConfig::::Error occurs during authorization config initialization", e);
    }
    return null;
  }

}
