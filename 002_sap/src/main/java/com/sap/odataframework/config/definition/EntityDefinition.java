/*
 * Extends the structural type definition with entity metadata: entity and entity set names,
 * insert, update and delete permissions, a persistence type and an ordered primary key list. The
 * Builder inherits property and attribute handling and writes into the same instance that build
 * returns.
 */
package com.sap.odataframework.config.definition;

import com.sap.odataframework.config.PersistType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityDefinition extends DefaultStructualTypeDefinition {

	private String entityName;

	private String entitySetName;

	/**
	 * All three permission flags default to true, so an entity is fully writable unless the
	 * builder turns one off.
	 */
	private boolean deleteable = true;

	private boolean updatable = true;

	private boolean insertable = true;

	private PersistType persistenceType;

	/**
	 * Key property names in the order addPrimaryKey was called; duplicates are not filtered out.
	 */
	private List<String> keys;

	public EntityDefinition() {
		keys = new ArrayList<String>();
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntitySetName() {
		return entitySetName;
	}

	public boolean isDeleteable() {
		return deleteable;
	}

	public boolean isUpdateble() {
		return updatable;
	}

	public boolean isInsertable() {
		return insertable;
	}

	public PersistType getPersistenceType() {
		return persistenceType;
	}

	public List<String> getPrimaryKey() {
		// Read-only view of the live list, so keys added later through a builder are visible.
		return Collections.unmodifiableList(keys);
	}

	public static Builder newBuilder(EntityDefinition definition) {
		return new Builder(definition);
	}

	public static Builder newBuilder() {
		return new Builder(new EntityDefinition());
	}

	public static class Builder extends DefaultStructualTypeDefinition.Builder {

		private EntityDefinition definition;

		/**
		 * Keeps a typed reference next to the parent builder's reference, and both point at the
		 * one instance.
		 */
		public Builder(EntityDefinition definition) {
			super(definition);
			this.definition = definition;
		}

		public Builder setEntityName(String entityName) {
			definition.entityName = entityName;
			return this;
		}

		public Builder setEntitySetName(String entitySetName) {
			definition.entitySetName = entitySetName;
			return this;
		}

		public Builder setDeleteable(boolean deleteable) {
			definition.deleteable = deleteable;
			return this;
		}

		public Builder setUpdatable(boolean updatable) {
			definition.updatable = updatable;
			return this;
		}

		public Builder setInsertable(boolean insertable) {
			definition.insertable = insertable;
			return this;
		}

		public Builder setPersistenceType(PersistType persistenceType) {
			definition.persistenceType = persistenceType;
			return this;
		}

		public Builder addPrimaryKey(String primaryKey) {
			definition.keys.add(primaryKey);
			return this;
		}

		public EntityDefinition build() {
			return definition;
		}
	}
}
