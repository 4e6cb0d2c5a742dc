/*
 * Export and import for extension configuration. Both look up the Extension with the given id and
 * read the transaction id, plus the tenant id for tenant scope, then report success.
 */
package com.sap.businessone.sld.components.config;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Extension;

import java.util.Map;

import javax.persistence.EntityManager;

public class ExtensionConfigManagerImpl implements ConfigurationManager {

	@Override
	public boolean exportConfig(Component component, Integer configID, ConfigurationType type,
			Map<String, String> attributes) {

		final EntityManager em = JPASession.currentEntityManager();
		// The "TransactionID" attribute must hold an integer, and for TenantConfig so must
		// "TenantID". A missing or non-numeric value throws NumberFormatException, so true is
		// returned only when both parse.
		int transactionID = Integer.parseInt(attributes.get("TransactionID"));

		Extension ext = em.find(Extension.class, configID);
		switch (type) {
		case ServiceUnitConfig:
			break;
		case TenantConfig:
			int tenantID = Integer.parseInt(attributes.get("TenantID"));
			break;
		}

		return true;
	}

	@Override
	public boolean importConfig(Component component, Integer configID, ConfigurationType type,
			Map<String, String> attributes) {

		final EntityManager em = JPASession.currentEntityManager();
		int transactionID = Integer.parseInt(attributes.get("TransactionID"));

		Extension ext = em.find(Extension.class, configID);
		switch (type) {
		case ServiceUnitConfig:
			break;
		case TenantConfig:
			int tenantID = Integer.parseInt(attributes.get("TenantID"));
			break;
		}

		return true;
	}

}
