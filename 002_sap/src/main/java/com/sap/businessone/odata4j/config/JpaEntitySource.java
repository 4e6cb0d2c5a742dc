/*
 * Indexes every entity type of a JPA metamodel by its Java class once at construction, so
 * getEntityType answers with a map lookup and returns null for a class the metamodel does not
 * manage.
 */
package com.sap.businessone.odata4j.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

public class JpaEntitySource implements  EntitySource{
	
	private Map<Class<?>, EntityType<?>> entityTypies = new HashMap<Class<?>, EntityType<?>>();
	
	public JpaEntitySource(Metamodel mm){
		init(mm);
	}

	private void init(Metamodel mm)
	{
		for(EntityType<?> type : mm.getEntities()){
			entityTypies.put(type.getJavaType(), type);
		}
	}
	@Override
	public EntityType<?> getEntityType(EntityTypeInfo eti) {
		return entityTypies.get(eti.getTypeInfo().getType());
		
	}

	@Override
	public Iterator<EntityType<?>> iterator() {
		return entityTypies.values().iterator();
	}
	
}
