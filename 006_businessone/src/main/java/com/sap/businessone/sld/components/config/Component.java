/*
 * Names the components whose configuration can be exported and imported.
 */
package com.sap.businessone.sld.components.config;

public enum Component {
	IntegrationComponent,
	Mailer,
	LicenseServer,
	Extension
	;
}
