package com.sap.businessone.sso.utils;

import com.sap.businessone.sso.manager.SSOServiceManager;

public class OSAccount {
	private String domain;
	private String userName;

	public OSAccount(String domain, String userName) {
		this.domain = domain;
		this.userName = userName;
	}
	
	public String getDomain(){
		return domain;
	}
	
	public String getUserName(){
		return userName;
	}
	
	@Override
	public String toString(){
		return domain + "\\" + userName;
	}
	
	static public OSAccount getOSAccount(SSOServiceManager ssoMgr, String account){
		// Accepts "DOMAIN\\user" or a bare "user", which falls back to the manager's domain
		String[] accountData = account.split("\\\\");
		String domain;
		String userName;
		if(accountData.length == 1){
			domain =  ssoMgr.getDomainName();
			userName = accountData[0];
		} else{
			// Any parts after a second backslash are dropped.
			domain = accountData[0];
			userName = accountData[1];
		}
		
		return new OSAccount(domain, userName);
	}
}
