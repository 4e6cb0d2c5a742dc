/*
 * Context for commands that act on a single entity set: it holds the OEntity, its key, the
 * navigation path, the set name and the loaded JPA entity. The entity set, JPA type, key attribute
 * name and typed key are not stored; each call works them out again from metadata. Only the
 * six-argument constructor resolves the navigation path to an EDM property, and it does this once.
 * Every derived getter reads metadata, so every constructor except the no-argument one must be
 * given non-null metadata.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmPropertyBase;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.enums.CommandType;

import javax.persistence.metamodel.EntityType;

import org.apache.commons.lang.StringUtils;

public class EntityContextImpl extends AbstractCommandContext implements EntityContext{

	protected OEntity entity;
	protected OEntityKey entitykey;
	protected String navProp;
	protected String entitySetName;
	private Object jpaEntity;
	private EdmPropertyBase edmPropertyBase; 
	
	public EntityContextImpl(){
		
	}
	
	/**
	 * Sets only the command type, metadata, set name and key; entity, navProp, queryInfo and
	 * edmPropertyBase stay null.
	 */
	public EntityContextImpl(CommandType commandType, EdmDataServices metadata, 
			String entitySetName,OEntityKey entityKey){
		this.metadata = metadata;
		this.commandType = commandType;
		this.entitykey = entityKey;
		this.entitySetName = entitySetName;
	}
	
	/**
	 * Resolves the EDM property named by the last path segment of navProp.
	 */
	public EntityContextImpl(CommandType commandType, EdmDataServices metadata, 
							   String entitySetName,OEntityKey entityKey, String navProp, QueryInfo queryInfo){
		this(commandType, metadata, entitySetName, entityKey);
		this.navProp = navProp;
		this.queryInfo = queryInfo;
		
		// the property name is the last path segment without its key predicate
		this.edmPropertyBase = null;
		if (!StringUtils.isBlank(navProp)) {
			// Tracing "Orders(1)/Items(2)": ss is ["Orders(1)", "Items(2)"], the last segment
			// split on "(" gives prop "Items", and because there are two segments the set lookup
			// is skipped.
			String[] ss = navProp.split("/");
			String[] propSplit = ss[ss.length-1].split("\\(");
			String prop = propSplit[0];
			// one segment: the entity set's own type has it (another type may use the name too)
			EdmEntitySet set = ss.length == 1 ? this.metadata.findEdmEntitySet(entitySetName) : null;
			if (set != null) {
				// On the entity set's type a plain property is tried first; a navigation property
				// with the same name is used only when no plain property matches.
				EdmPropertyBase own = set.getType().findProperty(prop);
				this.edmPropertyBase = own != null ? own : set.getType().findNavigationProperty(prop);
			}
			// Applies when the path has more than one segment, when the set is not found, or when
			// the set's type has no member with that name; for a blank navProp the field stays
			// null.
			if (this.edmPropertyBase == null) {
				this.edmPropertyBase = this.metadata.findEdmProperty(prop);
			}
		}
		
	}
	
	/**
	 * Used when an entity body is present; navProp, queryInfo and edmPropertyBase stay null.
	 */
	public EntityContextImpl(CommandType commandType, EdmDataServices metadata, 
			String entitySetName,OEntity entity,OEntityKey entityKey){
		this.metadata = metadata;
		this.commandType = commandType;
		this.entity = entity;
		this.entitykey = entityKey;
		this.entitySetName = entitySetName;
	}
	
	public OEntity getEntity() {
		return entity;
	}

	public OEntityKey getEntityKey() {
		return entitykey;
	}
	
	public void setEntityKey(OEntityKey entitykey){
		this.entitykey = entitykey;
	}

	public String getNavProp() {
		return navProp;
	}

	public BaseResponse getResponse() {
		return response;
	}

	/**
	 * The entity's own set wins over a lookup by name, so once setOEntity is called, entitySetName
	 * no longer affects this result.
	 */
	public EdmEntitySet getEdmEntitySet() {
		if(entity != null) return entity.getEntitySet();
		else return metadata.getEdmEntitySet(entitySetName);
	}

	/**
	 * Worked out on every call, from set name to EntityTypeInfo to JPA EntityType, with no
	 * caching, so it follows later calls to setEntitySetName.
	 */
	@Override
	public EntityType<?> getJPAEntityType() {
		ODataService service = metadata.getODataService();
		EntityTypeInfo eti = service.getEntityTypeInfoByEntitySetName(entitySetName);
		return service.getEntityTypeFinder().findEntityType(eti);
	}

	public Object getJpaEntity() {
		return jpaEntity;
	}

	public void setJpaEntity(Object jpaEntity) {
		this.jpaEntity = jpaEntity;
	}

	public void setOEntity(OEntity entity){
		this.entity = entity;
	}

	@Override
	public String getKeyAttributeName() {
		// Goes from the JPA type to its Java class, then to that class's EntityTypeInfo, and
		// returns its id name.
		return metadata.getODataService().getEntityTypeInfoByClass(getJPAEntityType().getJavaType()).getIdName();
	}
	
	/**
	 * Depends on getEntityManager, so setEntityManager must be called first; the conversion of the
	 * OData key is left to CommandsUtils.
	 */
	public Object getTypeSafeEntityKey(){
		return CommandsUtils.typeSafeEntityKey(metadata.getODataService(),getEntityManager(),
				getJPAEntityType(), entitykey);
	}
	
	public EdmPropertyBase getEdmPropertyBase() {
		return edmPropertyBase;
	}

	/**
	 * The string goes whole to findEdmProperty, without the path splitting, key-predicate
	 * stripping or set-first lookup done in the six-argument constructor.
	 */
	public void setEdmPropertyBase(String navProp) {
		this.edmPropertyBase = metadata.findEdmProperty(navProp);
	}

	public void setEntitySetName(String entitySetName) {
		this.entitySetName = entitySetName;
	}
	
	public String getEntitySetName() {
		return entitySetName;
	}

	@Override
	public Object getResults() {
		return results;
	}

	@Override
	public void setResults(Object obj) {
		results = obj;
	}

	/**
	 * Returns the set name, which is null for a context made with the no-argument constructor
	 * until setEntitySetName is called.
	 */
	@Override
	public String getResourceName() {
		return entitySetName;
	}
}
