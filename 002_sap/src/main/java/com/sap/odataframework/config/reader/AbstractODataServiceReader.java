/*
 * Base for readers that share one ordered list of method parsers. The constructor installs the
 * CRUD, AOP and web-method parsers. parseMethodFromClass offers every public method of a class,
 * inherited ones included, to each parser in that order.
 */
package com.sap.odataframework.config.reader;

import com.sap.odataframework.config.parser.CrudMethodParser;
import com.sap.odataframework.config.parser.MethodParser;
import com.sap.odataframework.config.parser.ODataAopMethodParser;
import com.sap.odataframework.config.parser.WebMethodParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractODataServiceReader implements ODataServiceReader {

	protected List<MethodParser> methodParsers = new ArrayList<MethodParser>();
	
	public AbstractODataServiceReader() {
		methodParsers.add(new CrudMethodParser());
		methodParsers.add(new ODataAopMethodParser());
		methodParsers.add(new WebMethodParser());
	}
	
	protected void parseMethodFromClass(ODataReadContext readContext, Class<?> clazz) {
		for (Method method : clazz.getMethods()) {
			for (MethodParser methodParser : methodParsers) {
				methodParser.parse(readContext, clazz, method);
			}
		}
	}
	
}
