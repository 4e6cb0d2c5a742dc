package com.sap.odataframework.config;

import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.CrudMethodDefinition;
import com.sap.odataframework.config.definition.EntityDefinition;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;

import java.util.Collection;

/**
 * 
 * the config definition of some odata service
 *
 */

public interface ODataServiceConfig {
	/**
	 * Identifies this config. In ODataServiceConfigImpl, lookups by entity or function name fall
	 * back to a parent config. Lookups by set name, class or complex only search the config's own
	 * entries before that.
	 */
	String getServiceId();
	/**
	 * is abstract config?
	 * @return
	 */
	boolean isAbstract();

	/**
	 * find all entity definitions
	 * @return
	 */
	Collection<EntityDefinition> findEntityDefinitions();
	/**
	 * find entity definition via entity set name
	 * @param entitySetName
	 * @return
	 */
	EntityDefinition findEntityDefinitionBySetName(String entitySetName);
	/**
	 * find entity definition via entity name
	 * @param entityName
	 * @return
	 */
	EntityDefinition findEntityDefinitionByName(String entityName);
	/**
	 * find entity definition via entity class type
	 * @param entityType
	 * @return
	 */
	EntityDefinition findEntityDefinitionByType(Class<?> entityType);
	/**
	 * find all complex definitions
	 * @return
	 */
	Collection<ComplexDefinition> findComplexDefinitions();
	/**
	 * find complex definition via complex service name
	 * @param serviceName
	 * @return
	 */
	ComplexDefinition findComplexDefinitionByName(String serviceName);
	/**
	 * find complex definition via complex type
	 * @param clazz
	 * @return
	 */
	ComplexDefinition findComplexDefinitionByType(Class<?> clazz);
	
	/**
	 * find function definition by serviceName
	 * @param serviceName
	 * @return
	 */
	InstanceMethodDefinition findFunImportInfoByServiceName(String serviceName);
	/**
	 * find all function definitions
	 * @return
	 */
	Collection<InstanceMethodDefinition> findFunImportInfos();
	/**
	 * find CRUD method definition by entityType and op
	 * @param entityClass
	 * @param operationType
	 * @return
	 */
	CrudMethodDefinition findCrudMethodDefinition(Class<?> entityClass, OperationType operationType);	
	/**
	 * find aop method definitions by type
	 * @param type
	 * @return
	 */
	Collection<InstanceMethodDefinition> findAopMethodDefinitionByType(ODataAOPType type);
}
