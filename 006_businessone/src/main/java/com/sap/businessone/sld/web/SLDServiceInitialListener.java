/*
 * Starts and stops the service with the web application. On startup it sets UTF-8 as the file
 * encoding and runs the base initialisation. On-premise installs then load the service
 * configuration in a transaction; other installs register encryption-capable entity classes and
 * transaction listeners, create the entity access manager and start the extension sync timer. Task
 * management starts in both cases, and clustering schedules a working-mode check. Any startup
 * failure is logged and does not stop the web application from loading.
 */
package com.sap.businessone.sld.web;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.jpa.LifecycleManager;
import com.sap.businessone.sld.BaseODataInitialListener;
import com.sap.businessone.sld.businesslogic.ExtensionRepositoryManager;
import com.sap.businessone.sld.changelog.CompleteTransactionListener;
import com.sap.businessone.sld.changelog.RollbackTransactionListener;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.factory.CryptoFactory;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.function.SecurityConfigService;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.permission.EntityAccessmanager;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.system.WorkingModeController;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.utils.ExecutionManager;

import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;
import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDServiceInitialListener extends BaseODataInitialListener {

	private static final Logger logger = LoggerFactory.getLogger(SLDServiceInitialListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Set first, before the base initialisation runs.
		System.setProperty("file.encoding", CharacterSet.UTF8.toString());
		try {
			super.contextInitialized(event);
			if (SystemGlobalSetting.isOnPremise()) {
				initOnPremiseConfiguration(event);
			} else {
				registerCryptoClasses();
				registerTransactionListerns();
				new EntityAccessmanager();
				ExtensionRepositoryManager.getInstance().startScheduledSynTimer();
			}
			TaskManager.getInstance().init();
			if(SystemGlobalSetting.isClustering()){
		    	//init working mode controller delay 30s, period 5s
		        ExecutionManager.getScheduledInstance().scheduleAtFixedRate(new WorkingModeController(), 30, 5, TimeUnit.SECONDS);
		    }
		} catch (Throwable e) {
			logger.error("SLD Service lauch failure", e);
		}

	}


	private void registerTransactionListerns() {
		EntityManager em = JPASession.currentEntityManager();
		// Listeners are added only when the current entity manager implements LifecycleManager;
		// otherwise nothing is registered.
		if (LifecycleManager.class.isAssignableFrom(em.getClass())) {
			LifecycleManager lm = (LifecycleManager) em;
			lm.addLifecycleListener(new CompleteTransactionListener());
			lm.addLifecycleListener(new RollbackTransactionListener());
		}
	}

	private void registerCryptoClasses() {
		Metamodel mm = JPASession.getEntityManagerFactory().getMetamodel();
		// Each entity class is checked; a class is registered only if it is crypto-capable, its
		// simple name does not end in "v1" and it is not a license assignment.
		for (EntityType<?> entityType : mm.getEntities()) {
			// Register crypto-capable entities, except "v1" classes and license assignments
			if (CryptoCapable.class.isAssignableFrom(entityType.getJavaType())
					&& !entityType.getJavaType().getSimpleName().endsWith("v1")
					&& !LicenseAssignment.class.isAssignableFrom(entityType.getJavaType())) {
				if(logger.isDebugEnabled()){
					logger.debug("Add Class<" + entityType.getJavaType() + "> to CryptoFactory");
				}
				// asSubclass throws ClassCastException if a matching class does not extend
				// BaseObject, and the catch in contextInitialized logs it.
				CryptoFactory.register(entityType.getJavaType().asSubclass(BaseObject.class));
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The shared executor is shut down before the base class's own teardown runs.
		ExecutionManager.shutdown();
		if (SystemGlobalSetting.isOnDemand()) {
			ExtensionRepositoryManager.getInstance().endScheduledSynTimer();
		}
		super.contextDestroyed(event);
	}

	private void initOnPremiseConfiguration(ServletContextEvent event) {
		// Gets the configuration service from the Spring web application context, so the base
		// initialisation must already have set that context up.
		SecurityConfigService service = getCurrentWebApplicationContext().getBean(SecurityConfigService.class);
		EntityManager em = JPASession.currentEntityManager();
		EntityTransaction transaction = em.getTransaction();
		// Joins a transaction that is already active instead of starting a second one, and commits
		// only if a transaction is still active after the configuration step.
		if(!transaction.isActive()){
			transaction.begin();
		}
		try{
			service.initSLDConfig();
			if(transaction.isActive()){
				transaction.commit();
			}
		}catch(Exception e){
			logger.error("Error on initializaing from SLD config",e);
			// On failure the transaction is rolled back and the error is only logged, so startup
			// continues.
			transaction.rollback();
		}
		
	}
	
}
