/*
 * Declares two native methods, getRemainDays and getCreateDateStr, and once at class
 * initialization the static block passes the library name DataConv to LoadLibrary.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.base.LoadLibrary;

public class DataConvJNI {

	static{
		new LoadLibrary(new String[] { "DataConv" }) {};	
	}
	
	public DataConvJNI() {
		super();
	}
	
	public native int getRemainDays(byte[] createDateStr, int trialdays, long currentTime);
	
	public native byte[] getCreateDateStr(long createDate, byte[] createDateStr);
}
