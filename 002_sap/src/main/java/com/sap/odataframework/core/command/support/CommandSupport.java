/*
 * Holds static state shared by every command: the method executor selector, the authorization
 * service and a result limit. Each setter writes its slot only while the slot is still empty,
 * meaning null or zero for the limit, so the first value stays for the life of the class.
 */
package com.sap.odataframework.core.command.support;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.ac.auth.AuthorizationServiceImpl;
import com.sap.odataframework.ac.auth.ISuperAuthorizationService;
import com.sap.odataframework.core.support.method.MethodExecutorSelector;

public class CommandSupport {
	
	public static final String RESULT_TYPE_COLLECTION_OBJECT = "RESULT_TYPE_COLLECTION_OBJECT";
	public static final String RESULT_TYPE_OBJECT = "RESULT_TYPE_OBJECT";
	public static final String RESULT_TYPE_ENTITY_LIST = "RESULT_TYPE_ENTITY_LIST";
	
	private static MethodExecutorSelector selector;
	private static ISuperAuthorizationService sas;
	/**
	 * Zero means unset, so the first nonzero value given to setMaxResults sticks.
	 */
	private static int maxResults = 0;
	
	public static MethodExecutorSelector getSelector() {
		return selector;
	}

	public static ISuperAuthorizationService getAuthorizationService() {
		// On the first call the service is fetched from the AuthorizationServiceImpl bean, and
		// later calls return the cached value.
		if (sas == null) {
			sas = WebContext.getBeanFactory().getBean(AuthorizationServiceImpl.class).getSuperAuthorizationService();
		}
		return sas;
	}
	
	public static int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		if (CommandSupport.maxResults == 0) {
			CommandSupport.maxResults = maxResults;
		}
	}

	public void setAuthorizationService(ISuperAuthorizationService sas) {
		if (CommandSupport.sas == null) {
			CommandSupport.sas = WebContext.getBeanFactory().getBean(AuthorizationServiceImpl.class).getSuperAuthorizationService();
		}
	}

	public static void setMethodExecutorSelector(MethodExecutorSelector selector) {
		// Only the first selector passed is kept, and the response commands read it through
		// getSelector.
		if (CommandSupport.selector == null) {
			CommandSupport.selector = selector;
		}
	}
}
