/*
 * Returns the LDAPServiceHandler for the host OS, a Windows or a Linux implementation, chosen once
 * from SystemGlobalSetting when the class loads. Every factory method calls init on the handler
 * before returning it. The username and password form wraps the pair in a PrivilegeAccount and
 * delegates to the PrivilegeAccount form.
 */
package com.sap.businessone.sld.ldap;

import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;

public class LDAPServiceBuilder {

	private static boolean isWin = true;
	static {
		isWin = SystemGlobalSetting.isWindowsOS();
	}
	
	public static LDAPServiceHandler newDomainExecutor() {
		LDAPServiceHandler handler = null;
		
		if(isWin) {
			handler = new LDAPHandlerWindowsImpl();
		} else {
			handler = new LDAPHandlerLinuxImpl();
		}
		
		handler.init();
		return handler;
	}
	
	public static LDAPServiceHandler newDomainExecutor(PrivilegeAccount privAccount) {
		LDAPServiceHandler handler = null;
		
		if(isWin) {
			handler = new LDAPHandlerWindowsImpl(privAccount);
		} else {
			handler = new LDAPHandlerLinuxImpl(privAccount);
		}
		
		handler.init();
		return handler;
	}
	
	public static LDAPServiceHandler newDomainExecutor(String username, String password) {
		PrivilegeAccount privAccount = new PrivilegeAccount(username, password);
		return newDomainExecutor(privAccount);
	}
}
