/*
 * Holds entity types by Java class, but nothing here adds entries, so any lookup reaches init and
 * throws SystemException, and iteration throws the same.
 */
package com.sap.businessone.odata4j.config;

import com.sap.sbo.common.exception.SystemException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.metamodel.EntityType;

public class MemoryEntitySource implements EntitySource {
	
	private Map<Class<?>, EntityType<?>> entityTypies = new HashMap<Class<?>,EntityType<?>>();
	
	@Override
	public EntityType<?> getEntityType(EntityTypeInfo eti) {
		if(!entityTypies.containsKey(eti.getTypeInfo().getType()))
			init(eti);
		return entityTypies.get(eti.getTypeInfo().getType());
	}

	private void init(EntityTypeInfo eti) {
		throw new SystemException("P132S364");
	}

	@Override
	public Iterator<EntityType<?>> iterator() {
		throw new SystemException("P132S364");
	}

}
