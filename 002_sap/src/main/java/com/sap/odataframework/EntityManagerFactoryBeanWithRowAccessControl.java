package com.sap.odataframework;

import com.sap.odataframework.ac.IRowAccessControlFactory;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

public class EntityManagerFactoryBeanWithRowAccessControl extends
		LocalContainerEntityManagerFactoryBean {
	private IRowAccessControlFactory rowAccessControl;

	public void setRowAccessControl(IRowAccessControlFactory rowAccessControl) {
		this.rowAccessControl = rowAccessControl;
	}

	/**
	 * Spring's native factory is passed through rowAccessControl, which returns it as is or
	 * wrapped. setRowAccessControl must run before this, or this line throws NullPointerException.
	 */
	@Override
	protected EntityManagerFactory createNativeEntityManagerFactory()
			throws PersistenceException {
		return rowAccessControl.getEntityManagerFactory(super
				.createNativeEntityManagerFactory());
	}
}
