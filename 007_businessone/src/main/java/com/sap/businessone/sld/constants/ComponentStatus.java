/*
 * Three component states; toString gives the label, e.g. MAINTENANCE prints "Maintenance".
 */
package com.sap.businessone.sld.constants;

public enum ComponentStatus {
	
	ONLINE("Online"),
	OFFLINE("Offline"),
	MAINTENANCE("Maintenance");
	
	private final String status;
	
	ComponentStatus(String status){
		this.status = status;
	}
	
	public String toString(){
		return status;
	}
}
