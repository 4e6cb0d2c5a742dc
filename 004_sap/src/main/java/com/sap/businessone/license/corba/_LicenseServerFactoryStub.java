/*
 * Turns the single LicenseServerFactory operation into a CORBA request. The requested encoding
 * goes out as an enum ordinal, and the reply is read back as a LicenseServer reference through
 * LicenseServerHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client-side proxy for the LicenseServerFactory interface, in the pattern of _LicenseServerStub:
 * the request carries the in-parameters, the reply the result.
 */
public class _LicenseServerFactoryStub extends ObjectImpl implements LicenseServerFactory {

	/**
	 * Asks the factory for a licence server speaking the given string encoding.
	 */
	public LicenseServer GetLicenseServer(LicenseClientUTFType utfType) {
		InputStream $in = null;
		try {
			OutputStream $out = _request("GetLicenseServer", true);
			LicenseClientUTFTypeHelper.write($out, utfType);
			$in = _invoke($out);
			return LicenseServerHelper.read($in);
		} catch (ApplicationException $ex) {
			$in = $ex.getInputStream();
			// A user exception in the reply surfaces as MARSHAL with its repository id; a
			// remarshal repeats the call with the same encoding.
			throw new MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return GetLicenseServer(utfType);
		} finally {
			_releaseReply($in);
		}
	}

	/**
	 * _ids hands out a clone of this one-entry array, so the shared array stays unchanged.
	 */
	private static String[] ids = { "IDL:LicenseServerFactory:1.0" };

	public String[] _ids() {
		return (String[]) ids.clone();
	}
}
