/*
 * Static marshalling and narrowing support for LicenseServerFactory references. The type code and
 * the narrow check both use the same repository id. LicenseServerFactoryHolder reads and writes
 * through this class.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;

abstract public class LicenseServerFactoryHelper {
	private static String _id = "IDL:LicenseServerFactory:1.0";

	public static void insert(org.omg.CORBA.Any any, LicenseServerFactory that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, that);
		// Rereads the marshalled reference so the Any holds both the value and its type code.
		any.read_value(out.create_input_stream(), type());
	}

	public static LicenseServerFactory extract(org.omg.CORBA.Any any) {
		return read(any.create_input_stream());
	}

	private static TypeCode __typeCode = null;

	/**
	 * Builds the TypeCode with the default ORB on the first call and caches it. Synchronization
	 * keeps concurrent first calls from racing.
	 */
	synchronized public static TypeCode type() {
		if (__typeCode == null) {
			__typeCode = org.omg.CORBA.ORB.init().create_interface_tc(id(),
					"LicenseServerFactory");
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static LicenseServerFactory read(
			org.omg.CORBA.portable.InputStream istream) {
		// read_Object builds the stub class given, and the result is then narrowed.
		return narrow(istream
				.read_Object(_LicenseServerFactoryStub.class));
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream,
			LicenseServerFactory value) {
		ostream.write_Object(value);
	}

	/**
	 * An object that already implements the interface is returned cast. Any other object needs a
	 * remote _is_a match, or BAD_PARAM is thrown before any stub is made.
	 */
	public static LicenseServerFactory narrow(org.omg.CORBA.Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof LicenseServerFactory)
			return (LicenseServerFactory) obj;
		else if (!obj._is_a(id()))
			throw new org.omg.CORBA.BAD_PARAM();
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)
					._get_delegate();
			_LicenseServerFactoryStub stub = new _LicenseServerFactoryStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}

	/**
	 * Copies the delegate into a new stub without the _is_a round trip.
	 */
	public static LicenseServerFactory unchecked_narrow(org.omg.CORBA.Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof LicenseServerFactory)
			return (LicenseServerFactory) obj;
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)
					._get_delegate();
			_LicenseServerFactoryStub stub = new _LicenseServerFactoryStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}

}
