package com.sap.businessone.odata4j.consumer;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/** UTF-8 string entity that also keeps its plain text. */
public class StringEntityProxy extends StringEntity {
	private String plainText;

	/**
	 * Keeps the original text so callers can read it back without decoding the entity bytes.
	 */
	public StringEntityProxy(String plainText) throws UnsupportedEncodingException {
		super(plainText, "UTF-8");
		this.plainText = plainText;
	}

	public String getPlainText() {
		return plainText;
	}
}
