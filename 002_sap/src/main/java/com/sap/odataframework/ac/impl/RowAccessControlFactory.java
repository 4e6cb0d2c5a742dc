/*
 * Wraps the JPA EntityManagerFactory in an OpenJPAEntityManagerFactoryAccessControlWrapper when
 * the odata4j.rac.enable property is true, passing it the entity manager wrapper class named by
 * odata4j.rac.em.enhancer; otherwise the raw factory is returned unchanged. setProps must be
 * called before getEntityManagerFactory.
 */
package com.sap.odataframework.ac.impl;

import com.sap.odataframework.ac.IRowAccessControlFactory;
import com.sap.odataframework.ac.jpa.IRowDataAccessControlEntityManager;
import com.sap.odataframework.ac.jpa.OpenJPAEntityManagerFactoryAccessControlWrapper;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import javax.persistence.EntityManagerFactory;

public class RowAccessControlFactory implements IRowAccessControlFactory {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RowAccessControlFactory.class);

	public static final String ODATA4J_RAC_EM_ENHANCER = "odata4j.rac.em.enhancer";
	public static final String ODATA4J_RAC_ENABLE = "odata4j.rac.enable";

	private PropertiesResources props;

	public void setProps(PropertiesResources props) {
		this.props = props;
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory(
			EntityManagerFactory raw) {
		if (isRowAccessControlEnabled()) {
			OpenJPAEntityManagerFactoryAccessControlWrapper wrapper = new OpenJPAEntityManagerFactoryAccessControlWrapper(
					raw);
			wrapper.setEntityManagerWrapperClass(getEntityManagerWrapperClass());
			return wrapper;
		}else{
			return raw;
		}
	}

	/**
	 * Any exception while reading the flag, including one from props never having been set, counts
	 * as disabled.
	 */
	private boolean isRowAccessControlEnabled() {
		try{
			return props.getBoolean(ODATA4J_RAC_ENABLE);
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * A missing property or a class that cannot be loaded is logged and yields null, and the
	 * wrapper is then still returned, holding a null wrapper class.
	 */
	@SuppressWarnings("unchecked")
	private Class<IRowDataAccessControlEntityManager> getEntityManagerWrapperClass() {
		String emClass = props.getString(ODATA4J_RAC_EM_ENHANCER);
		if (emClass == null) {
			LOGGER.error(
					"Unable to find configuration item odata4j.rac.em.enhancer",
					new Object[] {});
			return null;
		}

		try {
			return (Class<IRowDataAccessControlEntityManager>) Class
					.forName(emClass);
		} catch (Exception e) {
			LOGGER.error(
					"Unable creating row data access control enhancer instance for "
							+ emClass, e);
			return null;
		}
	}

}
