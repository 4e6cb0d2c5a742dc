/*
 * Converts licence file bytes to and from CORBA streams and Any containers. write and read use the
 * length-prefixed layout, and type() lazily builds a TypeCode for an unbounded octet sequence,
 * aliased under this type's repository id. The TypeCode is built once and then shared.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;

/**
 * Marshalling helpers for the IDL type LicenseFileData, a sequence&lt;octet&gt; (raw licence file bytes). On the wire a
 * sequence is its length as a long followed by the octets.
 */
abstract public class LicenseFileDataHelper {
	private static String _id = "IDL:LicenseFileData:1.0";

	public static void insert(org.omg.CORBA.Any any, byte[] that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, that);
		// The Any ends up holding the marshalled bytes tagged with the alias TypeCode, not the
		// plain sequence one.
		any.read_value(out.create_input_stream(), type());
	}

	public static byte[] extract(org.omg.CORBA.Any any) {
		return read(any.create_input_stream());
	}

	private static TypeCode __typeCode = null;

	synchronized public static TypeCode type() {
		if (__typeCode == null) {
			org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
			// Bound 0 makes the sequence unbounded; the next line wraps it in an alias carrying
			// the LicenseFileData name and id.
			__typeCode = orb.create_sequence_tc(0, orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_octet));
			__typeCode = orb.create_alias_tc(id(), "LicenseFileData", __typeCode);
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static byte[] read(org.omg.CORBA.portable.InputStream istream) {
		// The announced length sizes the array and the octets fill it; for example, a length of 3
		// yields a 3-element array read in one call.
		int _len = istream.read_long();
		byte[] value = new byte[_len];
		istream.read_octet_array(value, 0, _len);
		return value;
	}

	/**
	 * A null buffer is written as an empty sequence.
	 */
	public static void write(org.omg.CORBA.portable.OutputStream ostream, byte[] value) {
		if (value == null) {
			value = new byte[0];
		}
		ostream.write_long(value.length);
		ostream.write_octet_array(value, 0, value.length);
	}
}
