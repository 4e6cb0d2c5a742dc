/*
 * Static support for LicenseInfo references. It marshals them into and out of streams and Any
 * values and builds the interface type code lazily. It also narrows a generic CORBA reference,
 * wrapping its delegate in a _LicenseInfoStub when needed.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;

abstract public class LicenseInfoHelper {
	private static String _id = "IDL:LicenseInfo:1.0";

	public static void insert(org.omg.CORBA.Any any, LicenseInfo that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, that);
		// Reads the bytes just written back into the Any, so it holds the marshalled reference
		// together with its type code.
		any.read_value(out.create_input_stream(), type());
	}

	public static LicenseInfo extract(org.omg.CORBA.Any any) {
		return read(any.create_input_stream());
	}

	private static TypeCode __typeCode = null;

	/**
	 * Synchronized so that concurrent first calls create and cache a single TypeCode.
	 */
	synchronized public static TypeCode type() {
		if (__typeCode == null) {
			__typeCode = org.omg.CORBA.ORB.init().create_interface_tc(id(),
					"LicenseInfo");
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static LicenseInfo read(org.omg.CORBA.portable.InputStream istream) {
		// Passes the stub class to read_Object as the class to build, then narrows the result.
		return narrow(istream.read_Object(_LicenseInfoStub.class));
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream,
			LicenseInfo value) {
		ostream.write_Object(value);
	}

	/**
	 * Null stays null and an object that already implements LicenseInfo is cast. Any other object
	 * must pass a remote _is_a check against id(), or BAD_PARAM is thrown.
	 */
	public static LicenseInfo narrow(org.omg.CORBA.Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof LicenseInfo)
			return (LicenseInfo) obj;
		else if (!obj._is_a(id()))
			throw new org.omg.CORBA.BAD_PARAM();
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)
					._get_delegate();
			_LicenseInfoStub stub = new _LicenseInfoStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}

	/**
	 * Skips the _is_a check and wraps the delegate of any object that does not implement
	 * LicenseInfo.
	 */
	public static LicenseInfo unchecked_narrow(org.omg.CORBA.Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof LicenseInfo)
			return (LicenseInfo) obj;
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)
					._get_delegate();
			_LicenseInfoStub stub = new _LicenseInfoStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}

}
