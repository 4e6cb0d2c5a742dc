/*
 * Lists the table names used alongside Column; toString returns each name unchanged.
 */
package com.sap.businessone.sbo.enums;

public enum Table {
	OUSR("OUSR"),
	SINF("SINF"),
	SRGC("SRGC"),
	OPPA("OPPA"),
	USR5("USR5");
	
	private String value;
	Table(String value) {
		this.value = value;
	}
	@Override
	public String toString() {
		return this.value;
	}
}
