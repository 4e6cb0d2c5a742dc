/*
 * Static support for LicenseServer references. It handles stream and Any marshalling, a lazily
 * cached interface type code, and narrowing a generic reference, which wraps its delegate in a
 * _LicenseServerStub. LicenseServerHolder uses this class for all its stream work.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;

abstract public class LicenseServerHelper {
	private static String _id = "IDL:LicenseServer:1.0";

	public static void insert(org.omg.CORBA.Any any, LicenseServer that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, that);
		// The Any is filled by rereading the bytes just written, so the value and the type code
		// stay together.
		any.read_value(out.create_input_stream(), type());
	}

	public static LicenseServer extract(org.omg.CORBA.Any any) {
		return read(any.create_input_stream());
	}

	private static TypeCode __typeCode = null;

	/**
	 * Synchronized so that only one TypeCode is created and cached, even on concurrent first
	 * calls.
	 */
	synchronized public static TypeCode type() {
		if (__typeCode == null) {
			__typeCode = org.omg.CORBA.ORB.init().create_interface_tc(id(),
					"LicenseServer");
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static LicenseServer read(org.omg.CORBA.portable.InputStream istream) {
		// The stub class tells read_Object what to build, and narrow then checks or wraps the
		// result.
		return narrow(istream.read_Object(_LicenseServerStub.class));
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream,
			LicenseServer value) {
		ostream.write_Object(value);
	}

	/**
	 * Null returns null and an existing LicenseServer is cast. Any other object must answer _is_a
	 * for id(), or BAD_PARAM is thrown.
	 */
	public static LicenseServer narrow(org.omg.CORBA.Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof LicenseServer)
			return (LicenseServer) obj;
		else if (!obj._is_a(id()))
			throw new org.omg.CORBA.BAD_PARAM();
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)
					._get_delegate();
			_LicenseServerStub stub = new _LicenseServerStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}

	/**
	 * Wraps the delegate without asking the remote side whether the type matches.
	 */
	public static LicenseServer unchecked_narrow(org.omg.CORBA.Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof LicenseServer)
			return (LicenseServer) obj;
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)
					._get_delegate();
			_LicenseServerStub stub = new _LicenseServerStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}

}
