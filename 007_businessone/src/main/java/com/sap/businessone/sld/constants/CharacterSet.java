/*
 * Three charset names; toString returns the exact name, e.g. UTF16LE gives "UTF-16LE".
 */
package com.sap.businessone.sld.constants;

public enum CharacterSet {
	UTF8("UTF-8"),
	UTF16LE("UTF-16LE"),
	UTF16BE("UTF-16BE");
	
	private String name;
	CharacterSet(String name){
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
