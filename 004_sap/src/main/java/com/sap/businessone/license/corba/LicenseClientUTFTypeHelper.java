/*
 * Converts LicenseClientUTFType values to and from CORBA streams and Any containers. write and
 * read carry the enum's ordinal, and type() builds the enum TypeCode once, lazily, and shares it.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;

/**
 * Marshalling helpers for the IDL enum LicenseClientUTFType. An enum travels as its ordinal, an
 * unsigned long.
 */
abstract public class LicenseClientUTFTypeHelper {
	private static String _id = "IDL:LicenseClientUTFType:1.0";

	public static void insert(org.omg.CORBA.Any any, LicenseClientUTFType that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, that);
		// Writing to a scratch stream and reading it back leaves the Any holding the marshalled
		// value tagged with this TypeCode.
		any.read_value(out.create_input_stream(), type());
	}

	public static LicenseClientUTFType extract(org.omg.CORBA.Any any) {
		return read(any.create_input_stream());
	}

	private static TypeCode __typeCode = null;

	/**
	 * Synchronized so that concurrent first calls build the shared TypeCode only once.
	 */
	synchronized public static TypeCode type() {
		if (__typeCode == null) {
			// The member names must be in ordinal order, because read maps the received number
			// back through from_int.
			__typeCode = org.omg.CORBA.ORB.init().create_enum_tc(id(), "LicenseClientUTFType",
					new String[] { "LIC_UTF16", "LIC_UTF32" });
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static LicenseClientUTFType read(org.omg.CORBA.portable.InputStream istream) {
		return LicenseClientUTFType.from_int(istream.read_long());
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, LicenseClientUTFType value) {
		ostream.write_long(value.value());
	}
}
