/*
 * Passing UTF-8 to the super constructor replaces the converter's default charset; a charset given
 * in the content type still takes precedence.
 */
package com.sap.odataframework.spring;

import java.nio.charset.StandardCharsets;

import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * Writes the String bodies of the OData answers; without a charset in the content type they are
 * written as UTF-8, the encoding OData uses.
 */
public class StringMessageProcessor extends StringHttpMessageConverter {

	public StringMessageProcessor() {
		super(StandardCharsets.UTF_8);
	}
}
