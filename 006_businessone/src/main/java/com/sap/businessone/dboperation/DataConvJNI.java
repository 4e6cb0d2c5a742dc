/*
 * Declares three native methods whose work is done by the DataConv library, which the static block
 * loads when the class is initialized by constructing a local LoadLibrary subclass with that
 * library name.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.base.LoadLibrary;

public class DataConvJNI {
	public native boolean isInTrail(String companyName,boolean isTrial,byte[] dateBytes,byte[] result,int trialDays,long localDateInLong);
	public native byte[] getCreateDateStr(long createDateInLong,byte[] result);
	public native int getRemainDays(byte[] dateBytes,int trialDays,long localDateInLong);
	static {
	    	class MyLoad extends LoadLibrary {
	    		public MyLoad(){
	    			super(new String[]{"DataConv"});
	    		}
	    	};
	    	new MyLoad();
	    }
}
