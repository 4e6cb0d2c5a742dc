/*
 * Holds the mapping of one entity class to its OData entity type and entity set: its properties,
 * its @Id field, its access and logging flags and the DAO class that serves it. The constructor
 * indexes the given properties by lowercased Java name and by service name, then fills each
 * property's type from the class's fields, then finds the id field. The indexing must come first
 * because the type pass looks properties up in that index. The owning ODataService and the DAO
 * bean id are set afterwards through package-private setters, and ODataService reads the operator
 * id when it builds DAOs.
 */
package com.sap.businessone.odata4j.config;

import com.sap.odataframework.dao.GenericDAO;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;

public class EntityTypeInfo {

	private String name;
	private String entitySetName;
	private String idName;
	private String operatorId;
	private ClassInfo typeInfo;
	private Class<? extends GenericDAO<?>> operatorType;
	private Map<String, PropInfo> propertiesByName = new HashMap<String, PropInfo>();
	private Map<String, PropInfo> propertiesByServiceName = new HashMap<String, PropInfo>();
	private ODataService oDataService;

	private boolean deletable = true;
	private boolean updatable = true;
	private boolean insertable = true;
	private boolean isInMemory = false;
        private boolean isEnableChangeLog = true;
        private boolean isEnableReadLog = false;

	public EntityTypeInfo(
			String name, 
			String entitySetName, 
			ClassInfo typeInfo,
			Class<? extends GenericDAO<?>> operatorType, 
			List<PropInfo> properties,
			boolean insertable,
			boolean updatable,
			boolean deletable,
			boolean isInMemory,
                        boolean isEnableChangeLog,
                        boolean isEnableReadLog
                            ){
		this.name = name;
		this.entitySetName = entitySetName;
		this.typeInfo = typeInfo;
		this.operatorType = operatorType;
		this.isInMemory = isInMemory;
		this.deletable = deletable;
		this.updatable = updatable;
		this.insertable = insertable;
                this.isEnableChangeLog = isEnableChangeLog;
                this.isEnableReadLog = isEnableReadLog;

		initProp(properties);
		initPropType();
		setIdName();
	}
	
	private void setIdName()
	{
		Class<?> cls = typeInfo.getType();
		while (cls != null)
		{
			Field[] fields = cls.getDeclaredFields();
			for (Field f : fields)
			{
				Id id = f.getAnnotation(Id.class);
				if (id != null)
				{
					this.idName = f.getName();
					return;
				}
			}
			cls = cls.getSuperclass();
		}
	}
	
	public String getIdName() {
		return idName;
	}


	/**
	 * A later PropInfo with the same lowercased name or the same service name replaces the earlier
	 * one in that map, so the two maps can end up holding different counts.
	 */
	private void initProp(List<PropInfo> properties) {

		for (PropInfo propInfo : properties) {
			this.propertiesByName.put(propInfo.getName().toLowerCase(), propInfo);
			this.propertiesByServiceName.put(propInfo.getServiceName(), propInfo);
		}

	}

	/**
	 * Fields are matched to properties by lowercased name, so a property named orderId is filled
	 * from a field named OrderID. The component type is the element class for an array, the first
	 * type argument for a collection (a List<String> field gives String, so the field must be
	 * declared with a type argument for the cast to hold), and the field's own type otherwise.
	 */
	private void initPropType() {
		Class<?> cls = typeInfo.getType();
		while (cls != null) {
			for (Field field : cls.getDeclaredFields()) {
				if (this.propertiesByName.containsKey(field.getName().toLowerCase())) {
					PropInfo propInfo = this.propertiesByName.get(field.getName().toLowerCase());
					propInfo.setType(field.getType());
					if (field.getType().isArray())
						propInfo.setComponentType(field.getType().getComponentType(), true);
					else if (Collection.class.isAssignableFrom(field.getType())) {
						ParameterizedType t = (ParameterizedType) field.getGenericType();
						propInfo.setComponentType((Class<?>) t.getActualTypeArguments()[0], true);
					} else
						propInfo.setComponentType(field.getType(), false);
				}
			}
			// The entity class itself is always scanned; an ancestor is scanned only while it
			// carries @Entity, so the walk stops at the first superclass without it. A name found
			// at several levels takes the type of the last level scanned.
			cls = cls.getSuperclass();
			if (cls != null) {
				Annotation annotation = cls.getAnnotation(Entity.class);
				if (annotation == null) {
					break;
				}
			}
		}
	}
	
	void setODataService(ODataService oDataService) {
		this.oDataService = oDataService;
	}

	void setOperatorId(String operatorId){
		this.operatorId = operatorId;
	}
	
	String getOperatorId(){
		return this.operatorId;
	}
	
	public ODataService getODataService() {
		return oDataService;
	}

	public String getName() {
		return name;
	}

	public String getEntitySetName() {
		return entitySetName;
	}

	public ClassInfo getTypeInfo() {
		return typeInfo;
	}

	public Class<? extends GenericDAO<?>> getOperatorType() {
		return operatorType;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public boolean isInsertable() {
		return insertable;
	}

	public boolean isInMemory() {
		return isInMemory;
	}
        
        public boolean isEnableChangeLog(){
        	return isEnableChangeLog;
        }
        
        public boolean isEnableReadLog(){
        	return isEnableReadLog;
        }
	/**
	 * Lookup ignores case because the keys were lowercased in initProp, while service names must
	 * match exactly.
	 */
	public PropInfo findProperty(String propName) {
		return this.propertiesByName.get(propName.toLowerCase());
	}

	public PropInfo findPropertyByServiceName(String serviceName) {
		return this.propertiesByServiceName.get(serviceName);
	}

	public Collection<PropInfo> getProperties() {
		return Collections.unmodifiableCollection(this.propertiesByName.values());
	}

	/**
	 * Equality and hash use only name and entitySetName, so two instances with different
	 * properties or flags still compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((entitySetName == null) ? 0 : entitySetName.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EntityTypeInfo other = (EntityTypeInfo) obj;
		if (entitySetName == null) {
			if (other.entitySetName != null)
				return false;
		} else if (!entitySetName.equals(other.entitySetName))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EntityTypeInfo [name=" + name + ", entitySetName=" + entitySetName + ", typeInfo=" + typeInfo + ", operatorType="
				+ operatorType + ", properties=" + propertiesByName + ", isInMemory=" + isInMemory + "]";
	}

}
