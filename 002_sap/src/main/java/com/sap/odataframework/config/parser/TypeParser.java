/*
 * Contract for parsers that inspect one class and add any definitions it yields to the read
 * context.
 */
package com.sap.odataframework.config.parser;

import com.sap.odataframework.config.reader.ODataReadContext;

public interface TypeParser {
	
	void parse(ODataReadContext context, Class<?> type);
}
