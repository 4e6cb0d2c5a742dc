/*
 * Registers methods annotated QueryInterceptor, AfterHandle or BeforeHandle in the read context.
 * Each becomes an instance method definition keyed by its AOP type, with the method name as its
 * service name.
 */
package com.sap.odataframework.config.parser;

import com.sap.businessone.odata4j.annotation.AfterHandle;
import com.sap.businessone.odata4j.annotation.BeforeHandle;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.odataframework.config.ODataAOPType;
import com.sap.odataframework.config.definition.DefaultInstanceMethodDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;

import java.lang.reflect.Method;

public class ODataAopMethodParser extends AbstractMethodParser {
	
	public ODataAopMethodParser() {
		acceptAnnotations.add(QueryInterceptor.class);
		acceptAnnotations.add(AfterHandle.class);
		acceptAnnotations.add(BeforeHandle.class);
	}

	@Override
	public void parseMethod(ODataReadContext context, Class<?> clazz,
			Method method) {
		DefaultInstanceMethodDefinition.Builder builder = DefaultInstanceMethodDefinition.newBuilder();
		builder.setInvokMethod(method);
		builder.setOwnerType(clazz);
		builder.setServiceName(method.getName());
		// The AOP type comes from the first accepted annotation in constructor order, so
		// QueryInterceptor wins over AfterHandle and BeforeHandle on the same method.
		context.addAopMethodDefinition(ODataAOPType.parse(getAnnotation(method)), builder.build());
	}

}
