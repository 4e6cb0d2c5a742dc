/*
 * Holds what the parsers register while configuration is read: entities, complex types, enums, AOP
 * methods, CRUD methods and function imports, in maps keyed by class, name or AOP type. Each add
 * method handles duplicates its own way. Depending on the kind, a find method returns null, an
 * empty collection, an unmodifiable view or throws. Lookups only see what has been added so far,
 * so the order in which a reader runs its parsers decides what each parser can find.
 */
package com.sap.odataframework.config.reader;

import com.sap.odataframework.config.ODataAOPType;
import com.sap.odataframework.config.OperationType;
import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.CrudMethodDefinition;
import com.sap.odataframework.config.definition.EntityDefinition;
import com.sap.odataframework.config.definition.EnumDefinition;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.collections.map.MultiValueMap;

/**
 * Configuration Reading Context which contains parsing information from
 * configuration. For example parse result from annotated configuration class
 */
public class ODataReadContext {

	// Entity informations will be found by entityType
	private Map<Class<?>, EntityDefinition> entities = new HashMap<Class<?>, EntityDefinition>();
	// Entity classes Will be found by entitySimpleName
	private Map<String, Class<?>> entityClasses= new HashMap<String, Class<?>>();
	//Define complex Definition
	private Map<Class<?>, ComplexDefinition> complexies = new HashMap<Class<?>, ComplexDefinition>();
	
	private Map<String, EnumDefinition> enums = new HashMap<String, EnumDefinition>();
	// Aop Methods
	private MultiValueMap aopMethods = new MultiValueMap();
	// CRUD Methods Map<EntityType,Map<OperationType,List<DefinitionPerClass>>>
	private Map<Class<?>, Map<OperationType, List<CrudMethodDefinition>>> crudMethods 
		= new HashMap<Class<?>, Map<OperationType, List<CrudMethodDefinition>>>();
	
	
	/**
	 * Function imports per owner class, keyed by service name, which is unique within one owner.
	 */
	private Map<Class<?>, Map<String, InstanceMethodDefinition>> funImportMethods = new HashMap<Class<?>, Map<String, InstanceMethodDefinition>>();
	// MethodName->ServiceName per owner type
	private Map<Class<?>, DualHashBidiMap> funImportMethodNames = new HashMap<Class<?>, DualHashBidiMap>();
	
	/**
	 * The first registration wins. A later definition for the same type is dropped and the stored
	 * one is returned, so callers should use the return value. Two different classes with the same
	 * simple name both stay in entities, but the name lookup points at the later one.
	 */
	public EntityDefinition addEntityDefinition(EntityDefinition definition) {
		// 保证只注册一次
		if (entities.containsKey(definition.getType())) {
			return entities.get(definition.getType());
		}
		
		entities.put(definition.getType(), definition);
		entityClasses.put(definition.getType().getSimpleName(), definition.getType());
		return definition;
	}

	public ComplexDefinition addComplexDefinition(ComplexDefinition definition){
		if (complexies.containsKey(definition.getType())) {
			return complexies.get(definition.getType());
		}		
		complexies.put(definition.getType(), definition);
		return definition;
	}
	
	public EnumDefinition addEnumDefinition(EnumDefinition definition){
		if (enums.containsKey(definition.getName())) {
			return enums.get(definition.getName());
		}	
		enums.put(definition.getName(), definition);
		return definition;
	}
	
	
	/**
	 * There is no duplicate check, so adding the same definition twice for one AOP type stores it
	 * twice.
	 */
	public InstanceMethodDefinition addAopMethodDefinition(ODataAOPType type, InstanceMethodDefinition definition) {
		aopMethods.put(type, definition);
		return definition;
	}
	public InstanceMethodDefinition addCrudMethodDefinition(CrudMethodDefinition definition) {
		Map<OperationType, List<CrudMethodDefinition>> entityCruds = crudMethods.get(definition.getEntityType());
		if (entityCruds == null) {
			entityCruds = new HashMap<OperationType, List<CrudMethodDefinition>>();
			entityCruds.put(definition.getOperationType(), new ArrayList<CrudMethodDefinition>());
			crudMethods.put(definition.getEntityType(), entityCruds);
		}

		List<CrudMethodDefinition> cmDefs = entityCruds.get(definition.getOperationType());
		if (cmDefs == null) {
			cmDefs = new ArrayList<CrudMethodDefinition>();		
			entityCruds.put(definition.getOperationType(), cmDefs);
		}
		
		// A CRUD method counts as already present when its operation type, declaring class and
		// Java method name all match, so of several overloads only the first is kept. The passed
		// definition is returned either way.
		boolean hasAdded = false;
		for (CrudMethodDefinition cmDef: cmDefs) {
			Method cmDefMethod = cmDef.getInvokeMethod();
			Method defMethod = definition.getInvokeMethod();
			if (cmDef.getOperationType() == definition.getOperationType()
					&& cmDefMethod.getDeclaringClass() == defMethod.getDeclaringClass()
					&& cmDefMethod.getName().equals(defMethod.getName())){
				hasAdded = true;
				break;
			}
		}
		
		if(!hasAdded){
			cmDefs.add(definition);
		}
		return definition;
	}
	
	public InstanceMethodDefinition addFunImportMethodDefinition(InstanceMethodDefinition definition){
		Map<String, InstanceMethodDefinition> defs = funImportMethods.get(definition.getOwnerType());
		DualHashBidiMap names = funImportMethodNames.get(definition.getOwnerType());
		if(defs==null){
			defs = new HashMap<String, InstanceMethodDefinition>();
			names = new DualHashBidiMap();
			funImportMethods.put(definition.getOwnerType(), defs);
			funImportMethodNames.put(definition.getOwnerType(),names);
		}
		// Two methods on one class exposed under the same service name fail with P132S353. The
		// same name on different owner classes is allowed.
		if(defs.containsKey(definition.getServiceName())){
			throw new SystemException("P132S353",new Object[]{definition.getOwnerType()});
		}	
		defs.put(definition.getServiceName(), definition);
		// This map lets findFunImportDefinition go from a Java method name to a service name. If
		// two overloads share a Java name but have different service names, it keeps only the
		// later one.
		names.put(definition.getInvokeMethod().getName(), definition.getServiceName());
		return definition;
	}	
	

	public Map<OperationType, List<CrudMethodDefinition>> findCrudMethodDefinition(Class<?> entityType) {
		if (crudMethods.containsKey(entityType)) {
			// Callers get a read-only view over the live map, not a copy.
			return Collections.unmodifiableMap(crudMethods.get(entityType));
		}

		return Collections.emptyMap();
	}

	public Collection<InstanceMethodDefinition> findFunImportDefinitions(Class<?> ownerType){
		Map<String, InstanceMethodDefinition> defs = funImportMethods.get(ownerType);
		if(defs==null){
			return Collections.emptyList();
		}
		return Collections.unmodifiableCollection(defs.values());
	}
	
	/**
	 * Unlike the other lookups, this throws P132S354 instead of returning null when the owner or
	 * the method name is unknown.
	 */
	public InstanceMethodDefinition findFunImportDefinition(Class<?> ownerType,String methodName){
		Map<String, InstanceMethodDefinition> defs = funImportMethods.get(ownerType);
		DualHashBidiMap defNames = funImportMethodNames.get(ownerType);
		if(defs!=null){
			if(defNames.containsKey(methodName)){
				String serviceName = (String)defNames.get(methodName);
				return defs.get(serviceName);
			}
		}
		throw new SystemException("P132S354",new Object[]{methodName,ownerType});
	}
	
	
	public EntityDefinition findEntityDefinition(Class<?> entityType) {
		return entities.get(entityType);
	}
	
	/**
	 * An unknown id gives a null class, and the lookup on null then returns null.
	 */
	public EntityDefinition findEntityDefinition(String entityId){
		Class<?> entityType=entityClasses.get(entityId);
		return entities.get(entityType);
	}

	public Collection<InstanceMethodDefinition> findAOPMethodDefinition(ODataAOPType type) {
		if (aopMethods.containsKey(type)) {
			// getCollection returns every definition added for that AOP type, in the order they
			// were added.
			return Collections.unmodifiableCollection(aopMethods.getCollection(type));
		}

		return Collections.emptyList();
	}
	
	public ComplexDefinition findComplexDefinition(Class<?> complexType){
		return complexies.get(complexType);		
	}
	
	public Collection<ComplexDefinition> findComplexDefinitions() {
		return Collections.unmodifiableCollection(complexies.values());
	}	

	public EnumDefinition findEnumDefinition(String name){
		return enums.get(name);
	}
	
}
