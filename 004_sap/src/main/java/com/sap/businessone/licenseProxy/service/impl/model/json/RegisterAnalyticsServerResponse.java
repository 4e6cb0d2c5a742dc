/*
 * Models the reply to a server registration, where the new server's ID sits inside the d wrapper.
 */
package com.sap.businessone.licenseProxy.service.impl.model.json;

import java.io.Serializable;

public class RegisterAnalyticsServerResponse implements Serializable{
	
	private static final long serialVersionUID = 1L;

	class RegisterAnalyticsServerResult{
		
		private String ID;

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}
		
	}

	private RegisterAnalyticsServerResult d;
	
	/**
	 * Returns null when d is absent, otherwise d's ID, which may itself be null.
	 */
	public String getServerId(){
		if(d == null){
			return null;
		}else{
			return d.getID();
		}
	}
	
	
	public RegisterAnalyticsServerResult getD() {
		return d;
	}

	public void setD(RegisterAnalyticsServerResult d) {
		this.d = d;
	}
	
	

}
