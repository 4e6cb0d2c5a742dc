package com.sap.odataframework;

import com.sap.odataframework.ac.IRowAccessControlFactory;
import com.sap.odataframework.core.enums.GlobalConfig;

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
	 * The unit's target database is the one the start chose from the data source (when it chose one).
	 */
	@Override
	protected EntityManagerFactory createNativeEntityManagerFactory()
			throws PersistenceException {
		if (GlobalConfig.ECLIPSELINK_TARGET_DATABASE != null) {
			getJpaPropertyMap().put("eclipselink.target-database", GlobalConfig.ECLIPSELINK_TARGET_DATABASE);
		}
		return rowAccessControl.getEntityManagerFactory(super
				.createNativeEntityManagerFactory());
	}
}
