/*
 * Adds to an instance method definition the entity class, the CRUD operation kind and a flag
 * telling whether the definition came from an annotation.
 */
package com.sap.odataframework.config.definition;

import com.sap.odataframework.config.OperationType;

public interface CrudMethodDefinition extends InstanceMethodDefinition {

	public Class<?> getEntityType();
	
	public OperationType getOperationType();
	
	public boolean isFromAnnotation();
	
	
}
