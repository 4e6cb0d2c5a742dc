/*
 * Shared names for data source settings: the JDBC URL and schema keys, the HDB_* and SLDDATA
 * system property names, and the HANA TLS keys.
 */
package org.apache.tomcat;

public class DBConstants {

	public static final String TARGET_JDBC_URL="com.sap.b1.sld.jdbcUrl";
	public static final String TARGET_SLD_SCHEMA="com_sap_b1_sld_schema";
	
	public static final String SYSTEM_PROP_HANA_INSTANCE = "HDB_SID";
	public static final String SYSTEM_PROP_HANA_CONTAINER = "HDB_CONTAINER";
	public static final String SYSTEM_PROP_HANA_USR = "HDB_USR";
	public static final String SYSTEM_PROP_HANA_PWD = "HDB_PWD";
	public static final String SYSTEM_PROP_HANA_SLDDATA = "SLDDATA";
	
	/**
	 * DataSourcePropertyHelper reads tlsEnabled, trustStore and hostNameInCertificate from
	 * Properties, and writes the other four keys as URL parameter names.
	 */
	public static final String PROP_HANA_TLS_ENABLED = "tlsEnabled";
	public static final String PROP_HANA_TLS_VALIDATE_CERT = "validateCertificate";
	public static final String PROP_HANA_TLS_ENCRYPT = "encrypt";
	public static final String PROP_HANA_TLS_TRUST_STORE = "trustStore";
	public static final String PROP_HANA_TLS_HOSTNAME_CERT ="hostNameInCertificate";
}
