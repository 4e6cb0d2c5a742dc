package com.sap.businessone.license.model;

import com.sap.businessone.license.exception.LicenseClientException;

public abstract class TransportObject {
	protected abstract void parse(String obj);

	/**
	 * Builds the instance through its no-arg constructor and hands it the payload; null is passed
	 * on unchanged.
	 */
	public static <T extends TransportObject> T createTransportObject(Class<T> type,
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

			T instance = (T) type.newInstance();
			instance.parse(obj);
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
