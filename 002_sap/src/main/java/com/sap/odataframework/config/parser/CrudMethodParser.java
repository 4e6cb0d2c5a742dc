/*
 * Turns repository methods annotated Delete, Merge, Persist or Find into CRUD method definitions.
 * parseMethod requires the first parameter to be an entity already registered in the read context
 * and validates the signature through ConfigUtils. parseParam then adds one parameter definition
 * per argument and registers the result. Entities must therefore be parsed before this parser
 * runs, or every annotated method throws.
 */
package com.sap.odataframework.config.parser;

import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.annotation.Delete;
import com.sap.odataframework.annotation.Find;
import com.sap.odataframework.annotation.Merge;
import com.sap.odataframework.annotation.Persist;
import com.sap.odataframework.config.ConfigUtils;
import com.sap.odataframework.config.OperationType;
import com.sap.odataframework.config.definition.DefaultCrudMethodDefinition;
import com.sap.odataframework.config.definition.DefaultParamDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Method;

public class CrudMethodParser extends AbstractMethodParser {
	
	public CrudMethodParser() {
		acceptAnnotations.add(Delete.class);
		acceptAnnotations.add(Merge.class);
		acceptAnnotations.add(Persist.class);
		acceptAnnotations.add(Find.class);
	}

	@Override
	public void parseMethod(ODataReadContext readContext, Class<?> ownerType,
			Method method) {
		// At least one parameter is required because the type of the first parameter identifies
		// the entity the operation belongs to.
		if (method.getParameterTypes().length < 1) {
			throw new SystemException("P132S346", new Object[]{method.getName(), ownerType.getCanonicalName()});
		}
		Class<?> type = method.getParameterTypes()[0];
		if (readContext.findEntityDefinition(type) == null) {
			throw new SystemException("P132S347", new Object[]{type.getCanonicalName()});
		}
		if (!ConfigUtils.isValidCrudMethod(type, method)) {
			throw new SystemException("P132S348");
		}
		DefaultCrudMethodDefinition.Builder builder = DefaultCrudMethodDefinition.newBuilder();
		builder.setFromAnnotation(true);
		builder.setEntityType(type);
		builder.setOwnerType(ownerType);
		builder.setInvokMethod(method);
		// getAnnotation picks the first accepted annotation in constructor order, so a method
		// carrying both Delete and Find maps to Delete.
		builder.setOperationType(OperationType.parse(getAnnotation(method)));
		parseParam(readContext, ownerType, type, method, builder);
		readContext.addCrudMethodDefinition(builder.build());
	}
	
	private void parseParam(ODataReadContext context, Class<?> ownerType, Class<?> entityType,
			Method method, DefaultCrudMethodDefinition.Builder builder) {
		Class<?>[] paramTypes = method.getParameterTypes();
        String[] parameters = new String[0];
        // A single Object parameter gets the name Object instead of a looked-up name. Any other
        // signature needs ClassUtil to resolve the parameter names, and a lookup failure is
        // rethrown as a SystemException.
        if (paramTypes.length == 1 && paramTypes[0] == Object.class) {
            parameters = new String[1];
            parameters[0] = paramTypes[0].getSimpleName();
        } else {
            try {
                parameters = ClassUtil.getMethodParamNames(method.getDeclaringClass(), method.getName(), method.getParameterTypes());
            } catch (Exception e) {
                throw new SystemException("P132S349", e);
            }
        }
        
		// index walks the parameter types and the names in step, so the names array needs one
		// entry per parameter type.
		int index = 0;
		for (Class<?> paramType : paramTypes) {
			DefaultParamDefinition.Builder paramBuilder = DefaultParamDefinition.newBuilder();
			paramBuilder.setName(parameters[index]);
			paramBuilder.setServiceName(parameters[index]);
			paramBuilder.setNullable(true);
			paramBuilder.setType(paramType);
			paramBuilder.setComponentType(ClassUtil.getComponentType(method, index++));
			builder.addParamDefinition(paramBuilder.build());
		}
		context.addCrudMethodDefinition(builder.build());
	}
	
}
