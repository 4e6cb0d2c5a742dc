/*
 * Wraps a JDBC Connection in a reflective invocation handler: each call is forwarded to the real
 * connection. Calls to close, rollback and isValid are timed and reported as a
 * MethodPerformanceEvent through EventDispatchService. When enableProxy is set, the results of
 * createStatement, prepareStatement and prepareCall are returned wrapped in StatementProxy,
 * PreparedStatementProxy or CallableStatementProxy.
 */
package com.sap.businessone.dbconnection.interceptor;

import com.sap.businessone.dbconnection.proxy.CallableStatementProxy;
import com.sap.businessone.dbconnection.proxy.PreparedStatementProxy;
import com.sap.businessone.dbconnection.proxy.StatementProxy;
import com.sap.businessone.sld.event.EventDispatchService;
import com.sap.businessone.sld.event.performance.MethodPerformanceEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class ConnectionInterceptor implements InvocationHandler{
	
	/**
	 * Names are stored lowercased and checked against the lowercased invoked name, so matching
	 * ignores case and covers every overload of a name.
	 */
	private static final Set<String> watchedMethods = new HashSet<String>();
	private static boolean enableProxy = true;

	static{
		watchedMethods.add("close".toLowerCase());
		watchedMethods.add("rollback".toLowerCase());
		watchedMethods.add("isValid".toLowerCase());
	}
	
	
	private Connection conn = null;
	
	public ConnectionInterceptor(Connection conn){
		this.conn = conn;
	}	
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		boolean needMonitor = false;
		long startTimeStamp = 0L;
		String methodName = method.getName().toLowerCase();
		if(watchedMethods.contains(methodName)){
			needMonitor = true;
			// The clock starts before the delegated call, so the recorded span includes the
			// connection's own work.
			startTimeStamp = System.currentTimeMillis();
		}
		
		// If the connection throws, its own exception is rethrown unwrapped, and
		// no event is fired.
		Object obj;
		try {
			obj = method.invoke(conn, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

		// The event names the real connection's class, not the proxy's.
		if(needMonitor){
			MethodPerformanceEvent dbEvent = new MethodPerformanceEvent();
			dbEvent.setStartTimeStamp(startTimeStamp);
			dbEvent.setEndTimeStamp(System.currentTimeMillis());
			dbEvent.setArgs(args);
			dbEvent.setClassName(conn.getClass().getName());
			dbEvent.setMethodName(method.getName());
			EventDispatchService.process(dbEvent);
		}
		
		if(enableProxy){
			// Matching is by name, so every overload is wrapped; for prepareStatement and
			// prepareCall the call's arguments, the first being the SQL text, are also handed to
			// the proxy.
			if (methodName.equalsIgnoreCase("createStatement")) {
				return new StatementProxy((Statement)obj);
			} else if(methodName.equalsIgnoreCase("prepareStatement")){
				PreparedStatementProxy proxyObj = new PreparedStatementProxy((PreparedStatement)obj);
				proxyObj.setPreparedArgs(args);
				return proxyObj;
			}
			else if(methodName.equalsIgnoreCase("prepareCall")){
				CallableStatementProxy proxyObj = new CallableStatementProxy((CallableStatement)obj);
				proxyObj.setPreparedArgs(args);
				return proxyObj;
			}
		}
		
		return obj;
	}


}
