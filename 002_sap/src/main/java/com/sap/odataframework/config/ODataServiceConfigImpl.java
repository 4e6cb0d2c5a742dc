/*
 * Holds one service's entity, complex-type, function-import, CRUD and AOP definitions, which are
 * filled through the nested Builder and then read through lookup methods. Entity and function
 * lookups skip names in the exclude sets and fall back to an optional parent config, so a child
 * can hide or override inherited definitions. Listing methods append the parent's results after
 * the local ones. Lookups of complex types by name or class, of entities by class, and of CRUD and
 * AOP methods read only local maps. The Builder writes straight into a config that newBuilder
 * creates, and build returns that same instance, so later builder calls still change it.
 */
package com.sap.odataframework.config;

import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.CrudMethodDefinition;
import com.sap.odataframework.config.definition.EntityDefinition;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * 
 * configurations of one odata service
 *
 */
public class ODataServiceConfigImpl implements ODataServiceConfig{
	private String serviceId;
	
	//the name list to be ignored(function import)
	private Set<String> excludesMethods = new HashSet<String>();
	//the name list to be ignored(class annotation)
	private Set<String> excludesEntities = new HashSet<String>();
	//entity definitions by entity name
	private Map<String, EntityDefinition> entities = new HashMap<String, EntityDefinition>();
	
	//bi-direction map
	private DualHashBidiMap setNames = new DualHashBidiMap();
	/**
	 * Keys are entity names and values are Java types; getKey gives the reverse lookup from class
	 * to name. A bidi map holds one key per value, so registering two entities with the same type
	 * keeps only the later name.
	 */
	private DualHashBidiMap entityClasses = new DualHashBidiMap();
	
	//complex type
	private Map<Class<?>, ComplexDefinition> complexes = new HashMap<Class<?>, ComplexDefinition>();
	/**
	 * Maps a complex service name to its class, which is then resolved through complexes.
	 */
	private Map<String, Class<?>> complexNames  = new HashMap<String, Class<?> >();
	
	//parent config to inherit definitions from
	private ODataServiceConfig parentConfig;
	
	//crud functions
	private Map<Class<?>, Map<OperationType, CrudMethodDefinition>> crudMethods = 
			new HashMap<Class<?>, Map<OperationType,CrudMethodDefinition>>();
	
	//functions
	private Map<String, InstanceMethodDefinition> funs = new HashMap<String, InstanceMethodDefinition>();
	/**
	 * Each entry is the caller's collection exactly as passed to addAOPMethodDefinitions, and
	 * lookups wrap it read-only.
	 */
	private Map<ODataAOPType, Collection<InstanceMethodDefinition>> aopFuns = new HashMap<ODataAOPType, Collection<InstanceMethodDefinition>>();
	
	private boolean isAbstract = false;
	
	public boolean isAbstract(){
		return this.isAbstract;
	}
	
	public String getServiceId() {
		return serviceId;
	}

	public Collection<EntityDefinition> findEntityDefinitions() {
		List<EntityDefinition> allEntities = new ArrayList<EntityDefinition>();
    	for(EntityDefinition entity:this.entities.values()){
    		//avoid return ignored entity
    		if(!this.excludesEntities.contains(entity.getEntityName()))
    			allEntities.add(entity);
    	}	
    	// Parent results are appended as the parent returns them, without this config's exclude
    	// set, whereas findEntityDefinitionByName checks that set first.
    	if(parentConfig != null)
    		allEntities.addAll(parentConfig.findEntityDefinitions());
		return Collections.unmodifiableCollection(allEntities);
	}

	public EntityDefinition findEntityDefinitionBySetName(String entitySetName) {
		// setNames is keyed by entity name, so getKey turns a set name back into an entity name.
		// Excluded entities are registered here too, which lets their set names resolve and then
		// be rejected. A parent's set name not registered locally gives null.
		String entityName = (String)setNames.getKey(entitySetName);
		if(entityName == null || this.excludesEntities.contains(entityName))
			return null;
		else
			return findEntityDefinitionByName(entityName);
	}

	public EntityDefinition findEntityDefinitionByName(String entityName) {
		//it's ignored
		if(this.excludesEntities.contains(entityName))
			return null;
		// A local definition takes precedence over a parent definition with the same name.
		EntityDefinition eDef = this.entities.get(entityName); 
		//if can not find, find in parent
		if(eDef == null && parentConfig != null){
			eDef = parentConfig.findEntityDefinitionByName(entityName);
		}		
		return eDef;
	}

	
	public EntityDefinition findEntityDefinitionByType(Class<?> entityType) {
		// entityClasses holds only local types, so an entity that exists only in the parent gives
		// null here.
		String entityName = (String)entityClasses.getKey(entityType);
		if(entityName == null) 
			return null;
		else	
			return this.findEntityDefinitionByName(entityName);
	}

	public Collection<ComplexDefinition> findComplexDefinitions() {
		List<ComplexDefinition> allFuns = new ArrayList<ComplexDefinition>();
		allFuns.addAll(this.complexes.values());
		if(parentConfig != null)
			allFuns.addAll(parentConfig.findComplexDefinitions());
		return Collections.unmodifiableCollection(allFuns);
	}
	/**
	 * Resolves the name to a class, then the class to a definition, with no parent fallback at
	 * either step.
	 */
	public ComplexDefinition findComplexDefinitionByName(String serviceName) {
		Class<?> clazz = this.complexNames.get(serviceName);
		if(clazz != null){
			return this.findComplexDefinitionByType(clazz);
		}else
			return null;
	}

	public ComplexDefinition findComplexDefinitionByType(Class<?> clazz) {
		return this.complexes.get(clazz);
	}
	
	public InstanceMethodDefinition findFunImportInfoByServiceName(String serviceName) {
		//it's ignored
		if(this.excludesMethods.contains(serviceName))
			return null;
		InstanceMethodDefinition fun = this.funs.get(serviceName);
		if(fun == null && parentConfig != null){
			fun = parentConfig.findFunImportInfoByServiceName(serviceName);
		}
		return fun;
	}

	public CrudMethodDefinition findCrudMethodDefinition(Class<?> entityType, OperationType opType){
		EntityDefinition def = this.findEntityDefinitionByType(entityType);
		// Gives null when the entity type is not registered locally, even if CRUD methods were
		// added for it.
		if(def == null || !this.crudMethods.containsKey(entityType))
			return null;
		return this.crudMethods.get(entityType).get(opType);
	}
	public Collection<InstanceMethodDefinition> findFunImportInfos() {
		List<InstanceMethodDefinition> allFuns = new ArrayList<InstanceMethodDefinition>();
		// Same filtering as for entities: only local functions are checked against
		// excludesMethods, and the parent's functions are added as returned.
		for(InstanceMethodDefinition fun:this.funs.values()){
			//avoid return ignored functions
			if(!this.excludesMethods.contains(fun.getServiceName()))
				allFuns.add(fun);
		}
		if(parentConfig != null)
			allFuns.addAll(parentConfig.findFunImportInfos());
		return Collections.unmodifiableCollection(allFuns);		
	}
	
	public static Builder newBuilder() {
		return new Builder(new ODataServiceConfigImpl());
	}

	public Collection<InstanceMethodDefinition> findAopMethodDefinitionByType(
			ODataAOPType type) {
		// A type with no registered collection yields an empty list rather than null.
		if(!this.aopFuns.containsKey(type))
			return Collections.emptyList();
		return Collections.unmodifiableCollection(this.aopFuns.get(type));
	}

	public static class Builder {
		private ODataServiceConfigImpl config;
		private String parentConfigId;
		
		public Builder(ODataServiceConfigImpl config){
			this.config = config;
		}
		
		public void setServiceId(String serviceId) {
			this.config.serviceId = serviceId;
		}

		public void setIsAbstract(boolean isAbstract) {
			this.config.isAbstract = isAbstract;
		}
		
		public String getParentODataServiceConfigId(){
			return this.parentConfigId;
		}
		public String getServiceId(){
			return this.config.serviceId;
		}
		public void setParentODataServiceConfig(ODataServiceConfig parentConfig){
			this.config.parentConfig = parentConfig;
		}
		/**
		 * Only the id is stored. Lookups use the parent passed to setParentODataServiceConfig, and
		 * this builder never resolves the id into a config.
		 */
		public void setParentODataServiceConfigId(String parentConfigId){
			this.parentConfigId = parentConfigId;
		}
		
		public void addExcludeEntityDefinition(EntityDefinition definition){
			// The set name is still registered so that findEntityDefinitionBySetName can map it to
			// the excluded name and then return null.
			this.config.setNames.put(definition.getEntityName(), definition.getEntitySetName());
			this.config.excludesEntities.add(definition.getEntityName());	
		}
		
		public void addExcludeFunImportDefinition(InstanceMethodDefinition definition){
			this.config.excludesMethods.add(definition.getServiceName());
		}
		/**
		 * All three maps are keyed by entity name, so a second definition with the same name
		 * replaces the first in each.
		 */
		public void addEntityDefinition(EntityDefinition definition){
	        this.config.setNames.put(definition.getEntityName(), definition.getEntitySetName());
			this.config.entities.put(definition.getEntityName(), definition);
			this.config.entityClasses.put(definition.getEntityName(), definition.getType());
		}
		public void addFunImportDefinition(InstanceMethodDefinition definition){
			this.config.funs.put(definition.getServiceName(), definition);
		}
		public void addComplexDefinition(ComplexDefinition definition){
			this.config.complexes.put(definition.getType(), definition);
			this.config.complexNames.put(definition.getServiceName(), definition.getType());
		}
		public void addCrudMethodDefinition(
				CrudMethodDefinition definition) {
			Class<?> entityType = definition.getEntityType();
			Map<OperationType, CrudMethodDefinition> defes = this.config.crudMethods.get(entityType);
			// For a new entity type the definition is stored here; the lookup below then finds it,
			// so it is not stored twice.
			if(defes == null){
				defes = new HashMap<OperationType, CrudMethodDefinition>();
				defes.put(definition.getOperationType(), definition);
				this.config.crudMethods.put(entityType, defes);
			}
			CrudMethodDefinition def = defes.get(definition.getOperationType());
			//keep the first definition registered for an operation
			if(def == null){
				defes.put(definition.getOperationType(), definition);
			}
		}
		
		public void addAOPMethodDefinitions(ODataAOPType aopType,
				Collection<InstanceMethodDefinition> definitions) {
			// Replaces any collection given earlier for the same type instead of merging with it.
			this.config.aopFuns.put(aopType, definitions);
		}
		
		public ODataServiceConfig build(){
			//remove complexes related ignored method
			for(ComplexDefinition def:new ArrayList<ComplexDefinition>(this.config.complexes.values())){
				ComplexDefinition.Builder builder = ComplexDefinition.newBuilder(def);
				for(String serviceName:this.config.excludesMethods){
					InstanceMethodDefinition method = this.config.funs.get(serviceName);
					// A complex is dropped when some excluded service name maps to a local
					// function whose invoke method equals the complex's owner method. Functions
					// inherited only from the parent are not checked.
					if(method != null 
							&& method.getInvokeMethod().equals(builder.getOwnerMethod())){
						this.config.complexes.remove(def.getType());
					}
				}
			}
			return this.config;
		}
	}

}
