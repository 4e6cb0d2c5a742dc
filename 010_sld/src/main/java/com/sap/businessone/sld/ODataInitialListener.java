/*
 * On web application startup, runs the base initialization and then has the security config
 * service set up the SLD configuration inside one transaction on the current entity manager.
 */
package com.sap.businessone.sld;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.function.SecurityConfigService;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.servlet.ServletContextEvent;

public class ODataInitialListener extends BaseODataInitialListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		System.setProperty("file.encoding", CharacterSet.UTF8.toString());
		super.contextInitialized(event);

		SecurityConfigService service = WebContext.getBeanFactory().getBean(
				SecurityConfigService.class);

		EntityManager em = JPASession.currentEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();

		try {
			service.initSLDConfig();
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
			transaction.rollback();
		}
	}
}
