/*
 * Names three charsets; toString returns the standard name Java charset APIs accept, such as
 * "UTF-8".
 */
package com.sap.businessone.licenseProxy.crypto;

public enum CharacterSet{
	UTF8("UTF-8"),
	UTF16LE("UTF-16LE"),
	UTF16BE("UTF-16BE");
	
	private String name;
	private CharacterSet(String name){
		this.name=name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
