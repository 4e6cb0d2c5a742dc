/*
 * JAXB calls unmarshal when reading and marshal when writing a Date field bound to this adapter.
 * Both directions use the same pattern, so written values read back.
 */
package com.sap.businessone.config.scope;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes dates of the scope file as "yyyy-MM-dd HH:mm:ss".
 */
public class DateAdapter extends XmlAdapter<String, Date> {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	public Date unmarshal(String value) throws Exception {
		// Missing or empty text gives a null Date instead of a parse error.
		if (value == null || value.isEmpty()) {
			return null;
		}
		// A new SimpleDateFormat is made per call, since its instances are not thread-safe.
		// Parsing uses the JVM's default time zone and throws ParseException for text that does
		// not start with the pattern.
		return new SimpleDateFormat(DATE_FORMAT).parse(value);
	}

	@Override
	public String marshal(Date value) throws Exception {
		// A null Date gives null text, so JAXB leaves the value out when writing.
		return value == null ? null : new SimpleDateFormat(DATE_FORMAT).format(value);
	}
}
