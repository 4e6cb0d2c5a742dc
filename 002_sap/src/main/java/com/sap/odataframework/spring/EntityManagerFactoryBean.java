/*
 * Spring factory that builds the single JPA EntityManagerFactory for the persistence unit named by
 * the odata4j.jpa.persistenceUnitName OData property. Bean creation fails when that name is absent
 * or empty.
 */
package com.sap.odataframework.spring;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.sbo.common.config.PropertiesResources;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.FactoryBean;

public class EntityManagerFactoryBean implements FactoryBean<EntityManagerFactory> {

	/**
	 * Fetched when the bean is constructed, not each time getObject runs.
	 */
	private PropertiesResources prop = WebContext.getODataProperties();
	
	@Override
	public EntityManagerFactory getObject() throws Exception {
		String persistenceUnitName = prop.getString("odata4j.jpa.persistenceUnitName", new Object[0]);
		if (persistenceUnitName == null || persistenceUnitName.length() == 0)
			throw new BeanCreationException("Missing required property: odata4j.jpa.persistenceUnitName");
		return JPASession.createEntityManagerFactory(persistenceUnitName);
	}

	@Override
	public Class<?> getObjectType() {
		return EntityManagerFactory.class;
	}

	@Override
	public boolean isSingleton() {
		// Spring therefore calls getObject once and shares the resulting factory with every
		// consumer.
		return true;
	}

}
