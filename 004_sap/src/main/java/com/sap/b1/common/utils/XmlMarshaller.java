/*
 * Passes null as the first argument of the parent constructor, together with the type; all
 * marshalling behaviour is inherited.
 */
package com.sap.b1.common.utils;

/**
 * JAXB marshaller for a type, without schema validation. The work is done by the project's
 * {@link com.sap.businessone.util.marshall.XmlMarshaller}.
 */
public class XmlMarshaller<T> extends com.sap.businessone.util.marshall.XmlMarshaller<T> {

	public XmlMarshaller(Class<T> type) {
		super(null, type);
	}
}
