/*
 * Describes a Java class as a structural type: its properties by Java name, a two-way map between
 * Java names and service names, and free-form string attributes. A lookup by service name goes
 * through the bidirectional map to the Java name and then to the property map, so both maps must
 * be written together, as the Builder's add and merge methods do. Subclasses reuse the Builder to
 * fill the same instance.
 */
package com.sap.odataframework.config.definition;

import com.sap.sbo.common.exception.SystemException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class DefaultStructualTypeDefinition implements StructuralTypeDefinition, Cloneable {

	private Class<?> type;

	private Map<String, EntityPropertyDefinition> propertiesByName = new HashMap<String, EntityPropertyDefinition>();

	/**
	 * Keys are Java property names and values are service names. A BidiMap keeps values unique, so
	 * putting a service name that another property already holds drops that property's entry.
	 */
	private DualHashBidiMap serviceNames = new DualHashBidiMap();

	private Map<String, String> otherAttributes = new HashMap<String, String>();

	public Class<?> getType() {
		return type;
	}

	public EntityPropertyDefinition findPropertyByServiceName(String serviceName) {

		String name = (String) serviceNames.getKey(serviceName);

		if (name == null) return null;

		return findPropertyByName(name);
	}

	public EntityPropertyDefinition findPropertyByName(String propertyName) {

		return propertiesByName.get(propertyName);

	}

	public Collection<EntityPropertyDefinition> findProperties() {
		return Collections.unmodifiableCollection(propertiesByName.values());
	}

	public String findAttribute(String key) {
		return otherAttributes.get(key);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DefaultStructualTypeDefinition def = (DefaultStructualTypeDefinition) super.clone();
		// Copies each map so the clone can change on its own, but the property definition objects
		// are shared.
		def.propertiesByName = new HashMap<String, EntityPropertyDefinition>(this.propertiesByName);
		def.serviceNames = new DualHashBidiMap(this.serviceNames);
		def.otherAttributes = new HashMap<String, String>(this.otherAttributes);
		return def;
	}

	public static class Builder {

		private DefaultStructualTypeDefinition definition;

		public Builder(DefaultStructualTypeDefinition definition) {
			this.definition = definition;
		}

		public Builder setType(Class<?> type) {
			definition.type = type;
			return this;
		}

		public Builder addAttribute(String key, String value) {
			definition.otherAttributes.put(key, value);
			return this;
		}

		public EntityPropertyDefinition.Builder findPropertyByName(String propertyName) {
			// A name that is not present passes null to the property builder.
			return EntityPropertyDefinition.newBuilder(definition.propertiesByName.get(propertyName));
		}

		public Builder addPropertyDefinition(EntityPropertyDefinition propertyDefinition) {

			// A duplicate Java name throws SystemException with the name and the owning type;
			// mergePropertyDefinition replaces it instead.
			if (definition.propertiesByName.containsKey(propertyDefinition.getName())) {
				throw new SystemException("P132S345", new Object[]{propertyDefinition.getName(), definition.type});
			}

			definition.serviceNames.put(propertyDefinition.getName(), propertyDefinition.getServiceName());
			definition.propertiesByName.put(propertyDefinition.getName(), propertyDefinition);
			return this;
		}
		public Builder mergePropertyDefinition(EntityPropertyDefinition propertyDefinition) {

			definition.serviceNames.put(propertyDefinition.getName(), propertyDefinition.getServiceName());
			definition.propertiesByName.put(propertyDefinition.getName(), propertyDefinition);
			return this;
		}
	}


}
