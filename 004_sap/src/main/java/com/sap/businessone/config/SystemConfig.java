/*
 * Supplies runtime settings as static lookups: connection-pool sizes, waits and timeouts are
 * parsed from environment variables with hard-coded fallbacks, while flags and the solution type
 * check the environment first and then JVM system properties. A separate SystemConfigInfo object
 * is cached in a static field, loaded lazily through SystemConfigManager on first access and
 * replaced by reload or update calls, the latter also persisting it. printSystemConfig, which main
 * also runs, logs the effective value of each setting at info level. Every getter rereads its
 * source on each call, except the cached info object.
 */
package com.sap.businessone.config;

import com.sap.businessone.config.system.SystemConfigManager;
import com.sap.businessone.config.system.model.SystemConfigInfo;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

public class SystemConfig {
	private static final Log logger = LogFactory.getLogger(SystemConfig.class);

	/**
	 * Volatile so the unlocked null check in getSystemConfigInfo sees a holder written by another
	 * thread's reload or update.
	 */
	private static volatile SystemConfigInfo sysConfigHolder;

	private static final String CONNECTION_MAX_ACTIVE = "CONNECTION_MAX_ACTIVE";
	private static final String CONNECTION_MAX_IDLE = "CONNECTION_MAX_IDLE";
	private static final String CONNECTION_MAX_WAIT = "CONNECTION_MAX_WAIT";

	private static final String MIGRATION_CONNECTION_MAX_ACTIVE = "MIGRATION_CONNECTION_MAX_ACTIVE";
	private static final String MIGRATION_CONNECTION_MAX_IDLE = "MIGRATION_CONNECTION_MAX_IDLE";
	private static final String MIGRATION_CONNECTION_MAX_WAIT = "MIGRATION_CONNECTION_MAX_WAIT";

	private static final String LICENSE_CONNECTION_TIMEOUT = "LICENSE_CONNECTION_TIMEOUT";
	private static final String RESTORE_TIMEOUT = "RESTORE_TIMEOUT";
	private static final String REMOVE_ABANDONED_TIMEOUT = "REMOVE_ABANDONED_TIMEOUT";
	private static final String MIGRATION_REMOVE_ABANDONED_TIMEOUT = "MIGRATION_REMOVE_ABANDONED_TIMEOUT";
	private static final String SSO_HEART_BEAT_FREQUENCY = "SSO_HEART_BEAT_FREQUENCY";

	public static final String SOLUTION_TYPE = "SOLUTION_TYPE";
	public static final String SOLUTION_TYPE_ONEBOX = "oneBox";
	public static final String SOLUTION_TYPE_HYBRID = "hybrid";

	/**
	 * Fallbacks returned when the matching environment variable is unset or is not a plain decimal
	 * integer.
	 */
	private static final int default_max_active = 1000;
	private static final int default_max_idle = 10;
	private static final int default_max_wait = 5000;

	private static final int default_mig_max_active = 100;
	private static final int default_mig_max_idle = 10;
	private static final int default_mig_max_wait = 5000;

	private static final int default_lisence_timeout = 6;
	private static final int default_restore_timeout = -1;
	private static final int default_RemoveAbandonedTimeout = -1;
	private static final int default_Migration_RemoveAbandonedTimeout = -1;

	/**
	 * 1 * 60 * 1000 = 60000 milliseconds, the same result getSSOHeartBeatFrequency computes for a
	 * configured value of 1.
	 */
	private static final long default_sso_heartbeat_frequency = 1 * 60 * 1000;

	public static void printSystemConfig() {
		// Returning early when info logging is off skips all the environment lookups the getters
		// would do.
		if (logger.isInfoEnabled() == false) return;
		logger.info("CONNECTION_MAX_ACTIVE = " + getIMCEConnMaxActive());
		logger.info("CONNECTION_MAX_IDLE = " + getIMCEConnMaxIdle());
		logger.info("CONNECTION_MAX_WAIT = " + getIMCEConnMaxWait());

		logger.info("MIGRATION_CONNECTION_MAX_ACTIVE = " + getMigrationConnMaxActive());
		logger.info("MIGRATION_CONNECTION_MAX_IDLE = " + getMigrationConnMaxIdle());
		logger.info("MIGRATION_CONNECTION_MAX_WAIT = " + getMigrationConnMaxWait());

		logger.info("LICENSE_CONNECTION_TIMEOUT = " + getLicenseConnTimeout());
		logger.info("RESTORE_TIMEOUT = " + getRecoveryTimeout());
		logger.info("REMOVE_ABANDONED_TIMEOUT = " + getRemoveAbandonedTimeout());
		logger.info("MIGRATION_REMOVE_ABANDONED_TIMEOUT = " + getMigrationRemoveAbandonedTimeout());
		logger.info("SSO_HEART_BEAT_FREQUENCY = " + getSSOHeartBeatFrequency());
		// Only hybrid or oneBox is printed; any other configured value shows as oneBox because
		// isHybridSolution returns false for it.
		logger.info("SOLUTION_TYPE="
				+ ((isHybridSolution() == true) ? SOLUTION_TYPE_HYBRID
						: SOLUTION_TYPE_ONEBOX));
	}

	public static boolean isUnifiedTomcat() {
		// The flag is inverted, so an unset or unrecognised value yields true and only a yes-style
		// value makes this false.
		return !getConfiguratedSystemData("NOT_UNIFIED_TOMCAT", false);
	}

	/**
	 * Reads a yes/no flag from the environment, falling back to system
	 * properties and then to the given default.
	 */
	private static boolean getConfiguratedSystemData(String valueName,
			boolean defaultValue) {
		boolean ret = defaultValue;

		if (valueName == null) {
			logger.warn("The name of parameter is NULL!");
			return ret;
		}

		// The environment variable wins over a system property of the same name; the property is
		// consulted only when the variable is unset.
		String configedData = System.getenv(valueName);
		if (configedData == null)
			configedData = System.getProperty(valueName);

		if (configedData == null) return ret;

		// Matching ignores case, so "Yes" or "TRUE" count; text in neither list, such as "1" or
		// "maybe", leaves the default in place.
		if (configedData.equalsIgnoreCase("Y")
				|| configedData.equalsIgnoreCase("YES")
				|| configedData.equalsIgnoreCase("on")
				|| configedData.equalsIgnoreCase("true")) {
			ret = true;
		}
		if (configedData.equalsIgnoreCase("N")
				|| configedData.equalsIgnoreCase("NO")
				|| configedData.equalsIgnoreCase("off")
				|| configedData.equalsIgnoreCase("false")) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Reads a value from the environment, falling back to system properties
	 * and then to the given default.
	 */
	private static String getConfiguratedSystemData(String valueName, String defaultValue) {
		if (valueName == null) {
			logger.warn("The name of parameter is NULL!");
			return defaultValue;
		}

		String configedData = System.getenv(valueName);
		if (configedData == null)
			configedData = System.getProperty(valueName);

		if (configedData == null) return defaultValue;

		return configedData;
	}

	public static boolean useCustomizedPath() {
		return getConfiguratedSystemData("SUPPORT_CUSTOMIZED_PATH", false);
	}

	public static boolean hasLicenseValidation() {
		// Validation is on by default; only an explicit no-style value turns it off.
		return getConfiguratedSystemData("LICENSE_VALIDATION", true);
	}

	public static SystemConfigInfo getSystemConfigInfo() {
		// If loading fails the holder stays null, so each later call tries the load again and
		// returns null.
		if (sysConfigHolder == null) {
			synchronized (SystemConfig.class) {
				reloadSystemConfig();
			}
		}

		return sysConfigHolder;
	}

	public static void updateSystemConfigInfo(SystemConfigInfo SCfo) {
		if (logger.isDebugEnabled() == true) {
			logger.debug("The new system config is: " + (SCfo == null ? "null" : SCfo.toString()));
		}
		// The cache is set before saving, so readers see the new value whatever the save does;
		// passing null clears it and the next getSystemConfigInfo reloads.
		sysConfigHolder = SCfo;
		SystemConfigManager.saveSystemConfigInfo(SCfo);
	}

	public static void reloadSystemConfig() {
		// Replaces any cached value outright, including with null when the manager returns none.
		sysConfigHolder = SystemConfigManager.loadSystemConfigInfo();
		if (sysConfigHolder == null) {
			logger.error("Failed on loading system config data; check whether it exists");
		}
	}

	public static int getIMCEConnMaxActive() {
		int ret = default_max_active;
		try {
			// Only the environment is read here, not system properties; an unset name gives null,
			// parseInt throws, and the catch keeps the default, so "20" gives 20 while "20 " or
			// "abc" give 1000.
			ret = Integer.parseInt(System.getenv(CONNECTION_MAX_ACTIVE));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getIMCEConnMaxIdle() {
		int ret = default_max_idle;
		try {
			ret = Integer.parseInt(System.getenv(CONNECTION_MAX_IDLE));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getIMCEConnMaxWait() {
		int ret = default_max_wait;
		try {
			ret = Integer.parseInt(System.getenv(CONNECTION_MAX_WAIT));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getMigrationConnMaxActive() {
		int ret = default_mig_max_active;
		try {
			ret = Integer.parseInt(System.getenv(MIGRATION_CONNECTION_MAX_ACTIVE));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getMigrationConnMaxIdle() {
		int ret = default_mig_max_idle;
		try {
			ret = Integer.parseInt(System.getenv(MIGRATION_CONNECTION_MAX_IDLE));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getMigrationConnMaxWait() {
		int ret = default_mig_max_wait;
		try {
			ret = Integer.parseInt(System.getenv(MIGRATION_CONNECTION_MAX_WAIT));
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Any parsed integer is accepted, including zero or negatives; none of these getters checks a
	 * range.
	 */
	public static int getLicenseConnTimeout() {
		int ret = default_lisence_timeout;
		try {
			ret = Integer.parseInt(System.getenv(LICENSE_CONNECTION_TIMEOUT));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getRecoveryTimeout() {
		int ret = default_restore_timeout;
		try {
			ret = Integer.parseInt(System.getenv(RESTORE_TIMEOUT));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getRemoveAbandonedTimeout() {
		int ret = default_RemoveAbandonedTimeout;
		try {
			ret = Integer.parseInt(System.getenv(REMOVE_ABANDONED_TIMEOUT));
		} catch (Exception e) {
		}
		return ret;
	}

	public static int getMigrationRemoveAbandonedTimeout() {
		int ret = default_Migration_RemoveAbandonedTimeout;
		try {
			ret = Integer.parseInt(System
					.getenv(MIGRATION_REMOVE_ABANDONED_TIMEOUT));
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * The configured value is in minutes; the result is in milliseconds.
	 */
	public static long getSSOHeartBeatFrequency() {
		long ret = default_sso_heartbeat_frequency; // unit: ms(millisecond)
		try {
			// A value of 5 minutes gives 5 * 60 * 1000 = 300000 milliseconds.
			int mins = Integer.parseInt(System.getenv(SSO_HEART_BEAT_FREQUENCY));
			// Casting to long before multiplying keeps large counts from overflowing int; 40000
			// minutes gives 2400000000, above Integer.MAX_VALUE.
			ret = ((long) mins * 60 * 1000);
		} catch (Exception e) {
		}
		return ret;
	}

	public static void main(String[] args) {
		// Prints the effective settings when the class is run directly.
		printSystemConfig();
	}

	public static boolean isHybridSolution() {
		String solutionType = SystemConfig.getConfiguratedSystemData(SystemConfig.SOLUTION_TYPE,
				SystemConfig.SOLUTION_TYPE_HYBRID);
		// Comparison is case-sensitive and an unset value defaults to hybrid, so unset gives true
		// while "Hybrid", "oneBox" or anything else gives false.
		if (SOLUTION_TYPE_HYBRID.equals(solutionType)) {
			return true;
		} else if (SOLUTION_TYPE_ONEBOX.equals(solutionType)) {
			return false;
		} else {
			return false;
		}
	}

}
