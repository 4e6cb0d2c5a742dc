/*
 * Contract for parsers that record definitions for one method of a class into the read context.
 */
package com.sap.odataframework.config.parser;

import com.sap.odataframework.config.reader.ODataReadContext;

import java.lang.reflect.Method;

public interface MethodParser {
	
	void parse(ODataReadContext context, Class<?> clazz, Method method);
	
}
