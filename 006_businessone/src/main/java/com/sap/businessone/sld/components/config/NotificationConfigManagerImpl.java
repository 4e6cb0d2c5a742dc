/*
 * Export and import for notification configuration. Both parse the "TransactionID" attribute, and
 * "TenantID" for tenant scope, then return true. A missing or non-numeric value throws
 * NumberFormatException instead.
 */
package com.sap.businessone.sld.components.config;

import java.util.Map;

public class NotificationConfigManagerImpl implements ConfigurationManager {

	@Override
	public boolean exportConfig(Component component, Integer configID, ConfigurationType type, Map<String, String> attributes) {
		int transactionID = Integer.parseInt(attributes.get("TransactionID"));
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
	public boolean importConfig(Component component, Integer configID, ConfigurationType type, Map<String, String> attributes) {
		int transactionID = Integer.parseInt(attributes.get("TransactionID"));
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
