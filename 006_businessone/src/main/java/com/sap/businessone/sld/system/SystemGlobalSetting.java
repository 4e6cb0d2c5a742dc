/*
 * Static access point for environment facts: on-demand versus on-premise, the operating system,
 * the user domain and the system identity, plus delegation to cluster and database performance
 * settings. The on-demand flag and the user domain are computed once under the class lock and then
 * cached in static fields for the life of the class.
 */
package com.sap.businessone.sld.system;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.utils.AssertUtils;

import javax.persistence.EntityManager;

import org.apache.commons.lang.SystemUtils;

public final class SystemGlobalSetting {

	static Boolean isOnDemand = null;
	private static String userDomain = null;

	public static String getUserDomain() {
		if (userDomain == null) {
			synchronized (SystemGlobalSetting.class) {
				if (userDomain == null) {
					if (isWindowsOS()) {

						userDomain = System.getenv("USERDOMAIN");
					} else {

						// Needs a SecurityConfig row named after GSS_REALM; see
						// getUserDomainFromDB.
						userDomain = getUserDomainFromDB();
						// Keeps the part before the first dot, so AB.CD.EF becomes AB; a name with
						// no dot or a leading dot is kept whole.
						int dotIndex = userDomain.indexOf(".");
						if (dotIndex > 0) {
							userDomain = userDomain.substring(0, dotIndex);
						}
					}
				}
			}
		}
		return userDomain;
	}

	public static boolean isOnDemand() {
		if (isOnDemand == null) {
			synchronized (SystemGlobalSetting.class) {
				if (isOnDemand == null) {
					isOnDemand = new Boolean(new SLDTypeIdentifier()
							.isOnDemand());
				}
			}
		}

		return isOnDemand;
	}

	public static boolean isOnPremise() {
		return !isOnDemand();
	}

	public static boolean isWindowsOS() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isClustering() {
		return HASetting.isClustering();
	}

	public static boolean isAdminMode() {
		return HASetting.isAdminMode();
	}

	public static DBPerformanceConfig getDBPerformanceConfig() {
		return DBPerformanceConfig.getInstance();
	}

	/**
	 * Lookup order is the dotted name as a system property, then as an environment variable, then
	 * the underscored name in the same two places; null when none is set.
	 */
	public static String getSystemIdentity() {
		String value = getValueFromSystemByName("com.sld.b1.sld.identity");
		if (value == null) {
			value = getValueFromSystemByName("com_sld_b1_sld_identity");
		}
		return value;
	}
	
	private static String getValueFromSystemByName(String name) {
		AssertUtils.hasLength(name, "property name is Empty");
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value;

	}
	
	

	private static String getUserDomainFromDB() {
		EntityManager em = JPASession.currentEntityManager();

		SecurityConfig info = (SecurityConfig) em
				.createQuery("select d from SecurityConfig d where d.name=:name")
				.setParameter("name", SecurityConfigDAOImpl.ConfigOption.GSS_REALM.toString())
				.getResultList().get(0);

		return info.getValue();
	}
}
