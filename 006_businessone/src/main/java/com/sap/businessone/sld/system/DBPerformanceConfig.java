/*
 * Holds database performance-monitoring settings: whether method monitoring is on, a method log
 * frequency and a method warning threshold. They are loaded once from GlobalSetting rows whose
 * names begin with Global.Performance.DB. and kept in a lazily built singleton; later changes to
 * those rows are not picked up. A missing or unreadable row leaves its default in place, and
 * monitoring defaults to on in on-demand mode and off otherwise.
 */
package com.sap.businessone.sld.system;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.GlobalSetting;

import java.util.List;

import javax.persistence.EntityManager;

public class DBPerformanceConfig {

	private static final String SETTING_PERF_METHOD_PREFIX = "Global.Performance.DB.";
	private static final long DEF_METHOD_LOG_FREQUENCY = 40;
	private static final long DEF_METHOD_THRESHOLD_WARNING = 2000;
	private static  DBPerformanceConfig  perfConfig;
	private static Boolean isInit = Boolean.FALSE;
	private boolean isMethodMonitorEnabled=false;
	private long  methodLogFrequency=DEF_METHOD_LOG_FREQUENCY;
	private long  methodWarningThreshold =DEF_METHOD_THRESHOLD_WARNING;
	
	private DBPerformanceConfig() {

	}
	
	
	private static DBPerformanceConfig doInit() {
		DBPerformanceConfig  result = new DBPerformanceConfig();
		// Only the starting value; a MethodMonitor row read below overrides it either way.
		if(SystemGlobalSetting.isOnDemand()) {
			result.isMethodMonitorEnabled =true;
		}
		EntityManager em = JPASession.currentEntityManager();
		List<GlobalSetting> settings = em
				.createQuery(
						"select obj from GlobalSetting obj where obj.name LIKE 'Global.Performance.DB.%'",
						GlobalSetting.class).getResultList();
		if (settings != null) {
			for (GlobalSetting setting : settings) {
				// Names are compared ignoring case, and when several rows match the same name the
				// last one in the result list wins.
				if(setting.getName().equalsIgnoreCase(SETTING_PERF_METHOD_PREFIX+"MethodLogFrequency")) {
					result.methodLogFrequency = getValue(setting,DEF_METHOD_LOG_FREQUENCY);
				} 
				if(setting.getName().equalsIgnoreCase(SETTING_PERF_METHOD_PREFIX+"MethodWarningThreshold")) {
					result.methodWarningThreshold = getValue(setting,DEF_METHOD_THRESHOLD_WARNING);
				} 
				if(setting.getName().equalsIgnoreCase(SETTING_PERF_METHOD_PREFIX+"MethodMonitor")) {
					result.isMethodMonitorEnabled =  getValue(setting,false) ;
				}
			}
		}
		
		return result;
	}

	/**
	 * Accepts on and off ignoring case, otherwise uses Boolean.valueOf, so TRUE gives true and yes
	 * gives false.
	 */
	private static boolean getValue(GlobalSetting setting, boolean defaultValue) {
		if (setting != null) {
			String value= setting.getValue();
			if(value.equalsIgnoreCase("on")) {
				return true;
			} else if(value.equalsIgnoreCase("off")) {
				return false;
			} else
				try {
					return  Boolean.valueOf(value);
				} catch (Exception e) {
				  return defaultValue;
				}
		}
		return defaultValue;
	}
	/**
	 * A null setting or unparsable text falls back to the default; for example 2.5s as the
	 * threshold gives 2000.
	 */
	private static long getValue(GlobalSetting setting, long defaultValue) {
		try {
			return Long.valueOf(setting.getValue());
		} catch (Exception e) {
			return defaultValue;
		}

	} 
	
	/**
	 * Static synchronized, so the whole check runs under the class lock; the first call needs a
	 * current JPA EntityManager for doInit.
	 */
	static synchronized DBPerformanceConfig getInstance() {
		if (isInit == Boolean.FALSE) {
			synchronized (isInit) {
				if (isInit == Boolean.FALSE) {
					perfConfig = doInit();
					isInit = Boolean.TRUE;
				}
			}
		}
		return perfConfig;

	}
	

	public long getMethodLogFrequency() {
		return methodLogFrequency;
	}
	public boolean isMethodMonitorEnabled() {
		return isMethodMonitorEnabled;
	}
	public long getMethodWarningThreshold() {
		return methodWarningThreshold;
	}
}
