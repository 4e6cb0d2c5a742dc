/*
 * Converts the memberless NotAuthenticated exception to and from CORBA streams and Any containers.
 * write sends only the repository id, read consumes that id and returns a fresh instance, and
 * type() lazily builds an exception TypeCode with no members.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;

/**
 * Marshalling helpers for the IDL exception NotAuthenticated, which has no members: on the wire it is its
 * repository id alone.
 */
abstract public class NotAuthenticatedHelper {
	private static String _id = "IDL:NotAuthenticated:1.0";

	public static void insert(org.omg.CORBA.Any any, NotAuthenticated that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, that);
		any.read_value(out.create_input_stream(), type());
	}

	public static NotAuthenticated extract(org.omg.CORBA.Any any) {
		return read(any.create_input_stream());
	}

	private static TypeCode __typeCode = null;

	synchronized public static TypeCode type() {
		if (__typeCode == null) {
			// The empty StructMember array matches the fact that nothing follows the id on the
			// stream.
			__typeCode = org.omg.CORBA.ORB.init().create_exception_tc(id(), "NotAuthenticated",
					new org.omg.CORBA.StructMember[0]);
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	/**
	 * Reads the repository id that starts the exception body.
	 */
	public static NotAuthenticated read(org.omg.CORBA.portable.InputStream istream) {
		// The id read here is discarded, not compared with id(), so any id on the stream yields a
		// NotAuthenticated.
		istream.read_string();
		return new NotAuthenticated();
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, NotAuthenticated value) {
		// The value argument is not used; every instance marshals to the same id string.
		ostream.write_string(id());
	}
}
