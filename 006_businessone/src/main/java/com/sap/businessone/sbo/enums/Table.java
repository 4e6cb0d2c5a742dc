/*
 * Lists table names as constants whose toString returns that same literal name for use in query
 * text.
 */
package com.sap.businessone.sbo.enums;

public enum Table {
	OUSR ("OUSR"),
	CINF ("CINF"),
	SINF ("SINF"),
	SRGC ("SRGC"),
	OPPA ("OPPA"),
	USR5 ("USR5");
	
	private String value;
	
	Table(String value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		return this.value;
	}
}
