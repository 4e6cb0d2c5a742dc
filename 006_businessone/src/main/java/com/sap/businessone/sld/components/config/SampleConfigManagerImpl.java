/*
 * Records a configuration export or import as a TaskProperty row attached to the Task whose id is
 * the "TransactionID" attribute. Each call starts a background thread that begins a transaction,
 * persists the row and commits. The method returns true at once, before that work has run.
 */
package com.sap.businessone.sld.components.config;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;

import java.util.Map;

import javax.persistence.EntityManager;

public class SampleConfigManagerImpl implements ConfigurationManager {

	@Override
	public boolean exportConfig(final Component component, final Integer configID, final ConfigurationType type, final Map<String, String> attributes) {
		// Errors inside the thread, such as a non-numeric attribute, stay on that thread, since
		// the caller has already received true.
		new Thread() {
			@Override
			public void run() {
				EntityManager em = JPASession.currentEntityManager();
				em.getTransaction().begin();
				TaskProperty tp = new TaskProperty();
				tp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
				int taskId = Integer.parseInt(attributes.get("TransactionID"));
				Task task = em.find(Task.class, taskId);
				
				switch (type) {
				case ServiceUnitConfig:
					// The name joins the component and the id, e.g. Mailer with id 7 gives
					// "Mailer7".
					tp.setName(component.name() + configID);
					tp.setValue("TestDataServiceUnitConfiguration......." + configID);
					tp.setTask(task);
					em.persist(tp);
					break;
				case TenantConfig:
					int tenantId = Integer.parseInt(attributes.get("TenantID"));
					tp.setName(component.name() + configID);
					tp.setValue("TestDataTenantConfiguration......." + configID + " " + tenantId);
					tp.setTask(task);
					em.persist(tp);
					break;
				}
				em.getTransaction().commit();
			}
		}.start();
		return true;
	}

	@Override
	public boolean importConfig(final Component component, final Integer configID, final ConfigurationType type, final Map<String, String> attributes) {
		new Thread() {
			@Override
			public void run() {
				EntityManager em = JPASession.currentEntityManager();
				em.getTransaction().begin();
				TaskProperty tp = new TaskProperty();
				tp.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
				int taskId = Integer.parseInt(attributes.get("TransactionID"));
				Task task = em.find(Task.class, taskId);
				
				String configuration = attributes.get("Configuration");
				switch (type) {
				case ServiceUnitConfig:
					// Import marks completion with the "__DONE" suffix, e.g. "Mailer7__DONE". It
					// keeps the "Configuration" attribute as the description, followed by the
					// tenant id for tenant scope, e.g. "cfg 3".
					tp.setName(component.name() + configID + "__DONE");
					tp.setValue("Success");
					tp.setDescription(configuration);
					tp.setTask(task);
					em.persist(tp);
					break;
				case TenantConfig:
					int tenantID = Integer.parseInt(attributes.get("TenantID"));
					tp.setName(component.name() + configID + "__DONE");
					tp.setValue("Success");
					tp.setDescription(configuration + " " + tenantID);
					tp.setTask(task);
					em.persist(tp);
					break;
				}
				em.getTransaction().commit();
			}
		}.start();
		return true;
	}
}
