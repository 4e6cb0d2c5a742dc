package com.sap.businessone.license.model;

import com.sap.businessone.license.LicenseClientException;

import javax.xml.bind.annotation.XmlTransient;

// Not an XML type of its own: the licence client's TransportObject (004), base of the module lists
// read inside UserList, has the same default XML type name.
@XmlTransient
public abstract class TransportObject {
	protected abstract void parse(String obj);

	/**
	 * Builds the instance through its no-arg constructor and hands it the payload; null is passed
	 * on unchanged.
	 */
	public static <T> T createTransportObject(Class<T> type,
			String obj) {
		try {
			// encode any string that contains c&o into c&amp;o
			if (null != obj) {
				StringBuffer b = new StringBuffer(obj);
				int i = b.indexOf("&");

				while (i >= 0) {
					// The five named entities are kept, so "c&o" becomes "c&amp;o". Numeric
					// references such as "&#38;" are escaped as well.
					if (b.indexOf("amp;", i + 1) == i + 1
							|| b.indexOf("lt;", i + 1) == i + 1
							|| b.indexOf("gt;", i + 1) == i + 1
							|| b.indexOf("quot;", i + 1) == i + 1
							|| b.indexOf("apos;", i + 1) == i + 1) {
						// It is one of the 5 reference entity
					} else {
						b.insert(i + 1, "amp;");
					}
					i = b.indexOf("&", i + 1);
				}
				obj = b.toString();
			}

			// The module lists are the licence client's own (004) and parse themselves there.
			if (com.sap.businessone.license.to.TransportObject.class.isAssignableFrom(type)) {
				return type.cast(com.sap.businessone.license.to.TransportObject.createTransportObject(
						type.asSubclass(com.sap.businessone.license.to.TransportObject.class), obj));
			}
			T instance = (T) type.newInstance();
			((TransportObject) instance).parse(obj);
			return instance;
		} catch (InstantiationException e) {
			throw new LicenseClientException(e,
					"A default constructor must be defined");
		} catch (IllegalAccessException e) {
			throw new LicenseClientException(e,
					"A default constructor must be defined");
		}
	}

}
