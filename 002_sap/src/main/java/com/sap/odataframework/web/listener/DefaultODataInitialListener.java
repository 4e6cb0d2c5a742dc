/*
 * Extends Spring's context loader so that, once the root web context is up, the OData settings
 * from the odataProperties bean are copied into servlet context attributes and the static
 * WebContext. The fields must be set in initWebApplicationContext before customizeContext runs,
 * because customizeContext reads props. The attributes written here are the keys that request
 * resources read back for each request. On shutdown the JPA session is cleared only outside dev
 * mode.
 */
package com.sap.odataframework.web.listener;

import com.sap.businessone.odata4j.config.ConfigHandler;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

/**
 * @ClassName: DefaultODataInitialListener
 * @Description: To use only when webApplication starting up and shutting off
 * 
 */
public class DefaultODataInitialListener extends ContextLoaderListener {

	/**
	 * Stays true until the properties are read, so if startup fails before that point, shutdown
	 * skips clearing the JPA session.
	 */
	private boolean isDevMode = true;
	private PropertiesResources props;

	public void contextInitialized(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();
		try {
			initWebApplicationContext(sc);
		} catch (Exception e) {
			// Any startup failure is rethrown wrapped in a SystemException carrying this error
			// code.
			throw new SystemException("P132S105", e);
		}
	}

	@Override
	public WebApplicationContext initWebApplicationContext(ServletContext sc) {
		WebApplicationContext context = super.initWebApplicationContext(sc);
		// The bean must be a PropertiesResources, otherwise the cast fails and startup aborts.
		props = (PropertiesResources) context.getBean("odataProperties");
		isDevMode = props.getBoolean("odata4j.devMode");
		customizeContext(sc, context);
		return context;
	}

	protected void customizeContext(ServletContext sc,
			WebApplicationContext context) {
		ConfigurableListableBeanFactory beanFactory = ((ConfigurableWebApplicationContext) context)
				.getBeanFactory();
		ConfigHandler configHandler = beanFactory
				.getBean(ConfigHandler.class);

		sc.setAttribute("odata4j.jpa.persistenceUnitName",
				props.getString("odata4j.jpa.persistenceUnitName"));
		sc.setAttribute("odata4j.jpa.edmNamespace",
				props.getString("odata4j.jpa.edmNamespace"));
		sc.setAttribute("odata4j.jpa.maxResults",
				props.getInteger("odata4j.jpa.maxResults"));
		sc.setAttribute("odata4j.service.max.version",
				props.getString("odata4j.service.max.version"));
		sc.setAttribute("CONFIG_HANDLER", configHandler);
		sc.setAttribute("WebApplicationContext", context);
		
		// Registers the context and the ODataService for the configured maximum version in the
		// static holder, so code without servlet access can reach them.
		WebContext.setApplicationContext(context);
		WebContext.putODataService(configHandler.getODataService(props
				.getString("odata4j.service.max.version")));
	}

	public void contextDestroyed(ServletContextEvent sce) {
		if (!isDevMode) {
			JPASession.clear();
		}
		super.contextDestroyed(sce);
	}
}
