package com.sap.businessone.log;

import com.sap.businessone.log.impl.Jdk14Logger;
import com.sap.businessone.log.impl.Log4JLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out named loggers and keeps one per name in two thread-safe maps. One map holds regular
 * Log4J-backed loggers and the other audit loggers built on the JDK logger with the "LOG_AUDIT"
 * setting.
 */
public class LogFactory {
	private static Map<String,Log> loggers = new ConcurrentHashMap<String,Log>();
	// audit loggers are cached apart so they don't clash with plain loggers of the same class
	private static Map<String,Log> auditLoggers = new ConcurrentHashMap<String,Log>();
	
	public static Log getLogger(String clsName){
		// Null or blank names give null rather than a logger.
		if(clsName==null||clsName.trim().equals("")) return null;
		Log logger = null;
		// The first call for a name creates and caches the logger, and later calls return the
		// cached one.
		if(loggers.get(clsName)==null){
			logger = new Log4JLogger(clsName);
		    loggers.put(clsName, logger);
		    return logger;
		}else{
			return loggers.get(clsName);
		}	
	}

	public static Log getLogger(Class<?> cls) {
		if (cls == null) return null;
		// Anonymous and local classes have no canonical name, so they get null here.
		return getLogger(cls.getCanonicalName());
	}
	
	public static Log getAuditLogger(Class<?> cls) {
		if (cls == null) return null;
		return getAuditLogger(cls.getCanonicalName());
	}
	
	public static Log getAuditLogger(String clsName) {
		if(clsName==null||clsName.trim().equals("")) return null;
		Log logger = null;
		if(auditLoggers.get(clsName)==null){
			logger = new Jdk14Logger(clsName, "LOG_AUDIT");
		    auditLoggers.put(clsName, logger);
		    return logger;
		}else{
			return auditLoggers.get(clsName);
		}	
	}
}
