/*
 * Reads and writes named security settings stored as SecurityConfig rows, each keyed by the
 * lower-case name held in a ConfigOption constant. A caller's name is turned into an option by
 * getOption, then get fetches the row stored under that option's name. importOneSecurityConfig
 * chains the two to create or update a row from a name/value pair, and getAll returns every row.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("SecurityConfigDAO")
public class SecurityConfigDAOImpl extends GenericDAOImpl<SecurityConfig> {
	/**
	 * Each constant's toString gives its stored row name, which get uses as the query parameter,
	 * so changing one of these strings stops get from finding rows saved under the old name.
	 */
	public static enum ConfigOption {
		CUR_DKEY_ID("current_dkey_id"),
		DB_PASSWORD_EXPIRATION_PERIOD("db_password_expiration_period"),
		DB_PASSWORD_EXPIRATION_ENABLED("db_password_expiration_enabled"),
		DB_CREDENTIAL_INITIALIZED("db_credential_initialized"),
		SAML2_PRIVATE_KEY("saml2_private_key"),
		SAML2_CERTIFICATE("saml2_certificate"),
		MSSQL2005_SUPPORT("mssql2005_support"),
		GSS_REALM("gss_realm"),
		GSS_KDC_ADDRESS("gss_kdc_address"),
		GSS_SPN("gss_spn"),
		GSS_SPN_PASSWORD("gss_spn_pass"),
		SSO_ENABLED_IN_HA("sso_enabled_in_ha"),
		;
		private String value;
		
		private ConfigOption(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return this.value;
		}
		
		/**
		 * Matches ignoring case, so "GSS_REALM" and "gss_realm" both give GSS_REALM; a null or
		 * unknown name gives null instead of throwing.
		 */
		public static ConfigOption getOption(String name) {
			for (ConfigOption i : ConfigOption.values()) {
				if(i.value.equalsIgnoreCase(name)) return i;
			}
			return null;
		}
	}
	
	/**
	 * Unknown names are ignored without error. An existing row is updated in place. Otherwise a
	 * new row gets a generated id and the option's canonical stored name.
	 */
	public void importOneSecurityConfig(String configName, String configValue) {
		ConfigOption option = ConfigOption.getOption(configName);
		if(option != null) {
			SecurityConfig sc = get(option);
			
			// current_dkey_id passes the option check but is refused here with a RuntimeException
			// before any row is created or changed.
			if(configName.equalsIgnoreCase(ConfigOption.CUR_DKEY_ID.toString())) {
				throw new RuntimeException("Insert current_dkey_id is NOT supported by this method");
			}
			else {
				if(sc == null) {
					sc = new SecurityConfig();
					sc.setId(IdGenerator.getIdGenerator().getNextId(SecurityConfig.class));
					sc.setName(option.toString());
				}
				sc.setValue(configValue);;
				persist(sc);
			}
		}
	}
	
	/**
	 * Compares the stored name exactly; no match gives null, and if several rows share the name
	 * the first one returned is used.
	 */
	public SecurityConfig get(ConfigOption option) {
		em = getEntityManager();
		List<SecurityConfig> config = em.createQuery("SELECT c FROM SecurityConfig c WHERE c.name=:name", SecurityConfig.class).setParameter("name", option.toString()).getResultList(); 
		if (CollectionUtils.isEmpty(config)){
			return null;
		}else{
			return config.get(0);
		}
	}
	
	public List<SecurityConfig> getAll() {
		List<SecurityConfig> config = em.createQuery("SELECT c FROM SecurityConfig c", SecurityConfig.class).getResultList(); 
		return config;
	}
}
