/*
 * Adds the identity provider's SAML2 servlets and starts periodic cleanup of stored SAML2 entities
 * when the web application starts. contextInitialized first calls initSAML2Servlets, which maps
 * the SSO, SLO, metadata and external-metadata servlets under /saml2/idp/. Each servlet is skipped
 * if its name is already registered, and redirect URLs depend on the deployment mode reported by
 * SystemGlobalSetting. It then calls initCleanupTasks, which puts one cleanup task per entity
 * class into a single handler and gives that handler to ExecutionManager's scheduled executor.
 * contextDestroyed does nothing.
 */
package com.sap.businessone.sld.saml2.idp.listener;

import com.sap.businessone.sld.saml2.idp.impl.SAML2EntityCleanupHandler;
import com.sap.businessone.sld.saml2.idp.impl.SAML2EntityClearupTask;
import com.sap.businessone.sld.saml2.idp.model.IdpConfigEntity;
import com.sap.businessone.sld.saml2.idp.model.IdpSessionEntity;
import com.sap.businessone.sld.saml2.idp.model.SAML2SSORequestEntity;
import com.sap.businessone.sld.saml2.idp.model.TrustedSPEntity;
import com.sap.businessone.sld.saml2.idp.servlets.Metadata4ExtServlet;
import com.sap.businessone.sld.saml2.idp.servlets.MetadataServlet;
import com.sap.businessone.sld.saml2.idp.servlets.SLOServlet;
import com.sap.businessone.sld.saml2.idp.servlets.SSOServlet;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.ExecutionManager;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2SSOContextListener implements ServletContextListener {
	private static Logger logger = LoggerFactory.getLogger(SAML2SSOContextListener.class);

	@Override
	public void contextDestroyed(ServletContextEvent sce) {

	}

	/**
	 * Builds one handler that holds a task for each of the four stored entity classes, all given
	 * the same 60-minute interval, and then schedules it. Any exception is logged and not
	 * rethrown, so context startup goes on and the servlets registered before this call stay
	 * registered.
	 */
	private void initCleanupTasks() {
		try {
			// register cleanup tasks for the stored SAML2 entities
			SAML2EntityCleanupHandler entityCleaner = new SAML2EntityCleanupHandler();
			SAML2EntityClearupTask task = new SAML2EntityClearupTask();
			task.setEntityClass(IdpConfigEntity.class);
			task.setEntityName("IdpConfigEntity");
			task.setMaxInterval(60, TimeUnit.MINUTES);
			entityCleaner.addCleanupTask(task);

			// Each reassignment creates a new instance, so the setters that follow do not change
			// the task already passed to addCleanupTask.
			task = new SAML2EntityClearupTask();
			task.setEntityClass(IdpSessionEntity.class);
			task.setEntityName("IdpSessionEntity");
			task.setMaxInterval(60, TimeUnit.MINUTES);
			entityCleaner.addCleanupTask(task);

			task = new SAML2EntityClearupTask();
			task.setEntityClass(SAML2SSORequestEntity.class);
			task.setEntityName("SAML2SSORequestEntity");
			task.setMaxInterval(60, TimeUnit.MINUTES);
			entityCleaner.addCleanupTask(task);

			task = new SAML2EntityClearupTask();
			task.setEntityClass(TrustedSPEntity.class);
			task.setEntityName("TrustedSPEntity");
			task.setMaxInterval(60, TimeUnit.MINUTES);
			entityCleaner.addCleanupTask(task);

			// With a fixed delay, the 60 minutes are counted from the end of one run. If the first
			// run starts at minute 60 and takes 5 minutes, the second starts at minute 125, not
			// 120.
			ExecutionManager.getScheduledInstance().scheduleWithFixedDelay(entityCleaner, 60, 60, TimeUnit.MINUTES);
		} catch (Exception e) {
			logger.error("Error on initializing cleanup tasks", e);
		}
	}

	/**
	 * A servlet name that is already registered keeps its existing registration and settings.
	 * ServletContext.addServlet is only permitted while the context is initializing, which is why
	 * this runs from contextInitialized.
	 */
	private void initSAML2Servlets(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();
		if (sc.getServletRegistration("SAML2_SSO") == null) {
			logger.debug("Start to initialize build-in SAML2 SSO servlet");
			ServletRegistration.Dynamic saml2SSO = sc.addServlet("SAML2_SSO", SSOServlet.class);
			// Login URLs are set per role from the deployment mode. If neither isOnPremise nor
			// isOnDemand returns true, the servlet is added with no login URL parameters.
			if (SystemGlobalSetting.isOnPremise()) {
				saml2SSO.setInitParameter("login-url-ROLE_ADMIN", "/ControlCenter");
				saml2SSO.setInitParameter("login-url-ROLE_SBO", "/ControlCenter/sbo.html");
			}
			if (SystemGlobalSetting.isOnDemand()) {
				saml2SSO.setInitParameter("login-url-ROLE_ADMIN", "/");
				saml2SSO.setInitParameter("login-url-ROLE_SBO", "/");
			}
			saml2SSO.addMapping("/saml2/idp/sso");
		}
		if (sc.getServletRegistration("SAML2_SLO") == null) {
			logger.debug("Start to initialize build-in SAML2 SLO servlet");
			ServletRegistration.Dynamic saml2SLO = sc.addServlet("SAML2_SLO", SLOServlet.class);
			saml2SLO.addMapping("/saml2/idp/slo");
			if (SystemGlobalSetting.isOnPremise()) {
				saml2SLO.setInitParameter("logout-success-url", "/ControlCenter");
			}
			if (SystemGlobalSetting.isOnDemand()) {
				saml2SLO.setInitParameter("logout-success-url", "/");
			}
		}
		if (sc.getServletRegistration("SAML2_META") == null) {
			logger.debug("Start to initialize build-in SAML2 METADATA servlet");
			ServletRegistration.Dynamic saml2metadata = sc.addServlet("SAML2_META", MetadataServlet.class);
			// A load-on-startup value of 1 has the container create and initialize the metadata
			// servlet when the application starts. The other three servlets set no such value.
			saml2metadata.setLoadOnStartup(1);
			saml2metadata.addMapping("/saml2/idp/metadata");
		}

		if (sc.getServletRegistration("SAML2_META_EXT") == null) {
			logger.debug("Start to initialize build-in SAML2 EXT-METADATA servlet");
			ServletRegistration.Dynamic saml2extMetadata = sc.addServlet("SAML2_META_EXT", Metadata4ExtServlet.class);
			saml2extMetadata.addMapping("/saml2/idp/extMetadata");
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		this.initSAML2Servlets(sce);

		// schedule periodic cleanup of stored SAML2 entities
		this.initCleanupTasks();
	}

}
