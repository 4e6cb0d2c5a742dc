/*
 * Works out how two JPA-annotated entity types are joined, using reflection on their fields. Once
 * both sides are set, init builds an id, reads the id and class names, and finds the field on the
 * source class whose property type is the target class. If there is none, it searches the target
 * class for the source type instead. The annotations on that field choose a JoinType and the
 * column or join-table names, and when the field came from the target side the result is mirrored
 * so that source and target keep their meaning. The derived getters return null until init has
 * run.
 */
package com.sap.businessone.sld.ac.meta.model;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.PropInfo;

import java.lang.reflect.Field;

import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.apache.commons.lang.StringUtils;

public class JoinCondition {
	private String id;
	private EntityTypeInfo sourceEntityType;
	private EntityTypeInfo targetEntityType;
	private String sourceClassname;
	private String targetClassname;
	private String joinPropertyName;

	private JoinType joinType;
	private String sourceJoinColumn;
	private String targetJoinColumn;

	private String joinTableName;

	private String sourceIdName;
	private String targetIdName;

	/**
	 * Set by init when the reference field was found on the target class, which makes init call
	 * adjustForReverseReference.
	 */
	private boolean targetFieldTypeNotInSource = false;

	public JoinType getJoinType() {
		return this.joinType;
	}

	public String getSourceJoinColumn() {
		return this.sourceJoinColumn;
	}

	public String getTargetJoinColumn() {
		return this.targetJoinColumn;
	}

	public String getJoinTableName() {
		return this.joinTableName;
	}

	public String getSourceIdName() {
		return this.sourceIdName;
	}

	public String getTargetIdName() {
		return this.targetIdName;
	}

	public String getId() {
		return this.id;
	}

	public EntityTypeInfo getSourceEntityType() {
		return this.sourceEntityType;
	}

	public EntityTypeInfo getTargetEntityType() {
		return this.targetEntityType;
	}

	public void setSourceEntityType(EntityTypeInfo sourceEntityType) {
		this.sourceEntityType = sourceEntityType;
	}

	public void setTargetEntityType(EntityTypeInfo targetEntityType) {
		this.targetEntityType = targetEntityType;
	}

	public String getJoinPropertyName() {
		return this.joinPropertyName;
	}

	public String getSourceClassname() {
		return this.sourceClassname;
	}

	public String getTargetClassname() {
		return this.targetClassname;
	}

	public void init() {
		// Both sides are required before any reflection. The id joins the two type names with a
		// colon, e.g. "A:B" for source A and target B.
		if ((this.sourceEntityType == null) || (this.targetEntityType == null)) {
			throw new MetadataException("Both join sides have to be defined");
		}
		this.id = this.sourceEntityType.getName() + ":" + this.targetEntityType.getName();
		this.sourceIdName = this.sourceEntityType.getIdName();
		this.targetIdName = this.targetEntityType.getIdName();
		this.sourceClassname = this.sourceEntityType.getTypeInfo().getType().getSimpleName();
		this.targetClassname = this.targetEntityType.getTypeInfo().getType().getSimpleName();
		// Each getReferenceField call that finds a match also records joinPropertyName as a side
		// effect.
		Field sourceField = getReferenceField(this.sourceEntityType, this.targetEntityType);
		if (sourceField == null) {
			this.targetFieldTypeNotInSource = true;
			sourceField = getReferenceField(this.targetEntityType, this.sourceEntityType);
		}
		this.joinType = getJoinType(sourceField);
		initJoinColumn(sourceField);

		if (this.targetFieldTypeNotInSource) {
			adjustForReverseReference();
		}
	}

	/**
	 * The columns were read from the target class's own field, so that view is mirrored. A join
	 * column held by that class (SOURCE from its side) lives in the target table and becomes
	 * TARGET, and the reverse holds too. For TABLE the owning and inverse columns swap.
	 */
	private void adjustForReverseReference() {
		if (this.joinType == JoinType.SOURCE) {
			this.joinType = JoinType.TARGET;
			this.targetJoinColumn = this.sourceJoinColumn;
			this.sourceJoinColumn = null;
		} else if (this.joinType == JoinType.TARGET) {
			this.joinType = JoinType.SOURCE;
			this.sourceJoinColumn = this.targetJoinColumn;
			this.targetJoinColumn = null;
		} else if (this.joinType == JoinType.TABLE) {
			String temp = this.sourceJoinColumn;
			this.sourceJoinColumn = this.targetJoinColumn;
			this.targetJoinColumn = temp;
		}
	}

	/**
	 * Fills the column fields that match the join type, reading the same annotations that
	 * getJoinType used to pick it.
	 */
	private void initJoinColumn(Field sourceField) {
		switch (this.joinType) {
		case SOURCE:
			JoinColumn sourceColumn = sourceField.getAnnotation(JoinColumn.class);
			this.sourceJoinColumn = sourceColumn.name();
			break;
		case TARGET:
			// The field is the non-owning side. mappedBy names the field on the target entity that
			// carries the JoinColumn, and that field's name replaces joinPropertyName.
			String mappedBy = null;
			OneToOne one2One = sourceField.getAnnotation(OneToOne.class);
			if (one2One != null) {
				mappedBy = one2One.mappedBy();
			} else {
				OneToMany one2Many = sourceField.getAnnotation(OneToMany.class);
				mappedBy = one2Many.mappedBy();
			}
			Field targetField = getReferenceField(this.targetEntityType, mappedBy);
			JoinColumn targetColumn = targetField.getAnnotation(JoinColumn.class);
			this.targetJoinColumn = targetColumn.name();
			this.joinPropertyName = targetField.getName();
			break;
		case TABLE:
			// A field without JoinTable is the inverse side of the many-to-many, so the JoinTable
			// is read from the owning field named by mappedBy. Only the first join column of each
			// side is used.
			ManyToMany manyToMany = sourceField.getAnnotation(ManyToMany.class);
			JoinTable joinTable = sourceField.getAnnotation(JoinTable.class);
			if (joinTable == null) {
				mappedBy = manyToMany.mappedBy();
				targetField = getReferenceField(this.targetEntityType, mappedBy);
				joinTable = targetField.getAnnotation(JoinTable.class);
			}
			this.joinTableName = joinTable.name();
			this.sourceJoinColumn = joinTable.joinColumns()[0].name();
			this.targetJoinColumn = joinTable.inverseJoinColumns()[0].name();
			break;
		default:
			throw new MetadataException("Unexpected join type");
		}

	}

	/**
	 * Order matters: ManyToMany is tested first and gives TABLE. A OneToOne or any other field
	 * gives SOURCE when it has a JoinColumn and TARGET otherwise, e.g. a mappedBy OneToMany with
	 * no JoinColumn gives TARGET.
	 */
	JoinType getJoinType(Field field) {
		if (field.getAnnotation(ManyToMany.class) != null) {
			return JoinType.TABLE;
		}
		if (field.getAnnotation(OneToOne.class) != null) {
			if (field.getAnnotation(JoinColumn.class) != null) {
				return JoinType.SOURCE;
			} else {
				return JoinType.TARGET;
			}
		}
		if (field.getAnnotation(JoinColumn.class) != null) {
			return JoinType.SOURCE;
		}
		return JoinType.TARGET;
	}

	/**
	 * Takes the first property of source, in getProperties order, whose component type equals the
	 * target class. It then loads the field of that name declared directly on the source class, so
	 * an inherited field is not found. Returns null when no property matches or the field lookup
	 * throws; on success, joinPropertyName is set to the property name.
	 */
	private Field getReferenceField(EntityTypeInfo source, EntityTypeInfo target) {
		Class<?> sourceType = source.getTypeInfo().getType();
		Class<?> targetType = target.getTypeInfo().getType();
		String targetPropertyName = null;
		for (PropInfo property : source.getProperties()) {
			Class<?> sourcePropertyType = property.getComponentType();
			if (sourcePropertyType.equals(targetType)) {
				targetPropertyName = property.getName();
				break;
			}
		}
		if (StringUtils.isBlank(targetPropertyName)) {
			return null;
		}
		try {
			Field declaredField = sourceType.getDeclaredField(targetPropertyName);
			this.joinPropertyName = targetPropertyName;
			return declaredField;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike the type-based overload, this one treats a missing field as an error and throws it as
	 * MetadataException with the cause attached.
	 */
	private Field getReferenceField(EntityTypeInfo entity, String name) {
		Class<?> entityClass = entity.getTypeInfo().getType();
		try {
			return entityClass.getDeclaredField(name);
		} catch (Exception e) {
			throw new MetadataException("Unable to find field " + name + " in source entity " + entity, e);
		}
	}

	@Override
	public String toString() {
		return "JoinCondition [id=" + this.id + ", sourceEntityType=" + this.sourceEntityType + ", targetEntityType="
				+ this.targetEntityType + ", joinType=" + this.joinType + ", sourceJoinColumn=" + this.sourceJoinColumn
				+ ", targetJoinColumn=" + this.targetJoinColumn + ", joinTableName=" + this.joinTableName
				+ ", sourceIdName=" + this.sourceIdName + ", targetIdName=" + this.targetIdName + "]";
	}

}
