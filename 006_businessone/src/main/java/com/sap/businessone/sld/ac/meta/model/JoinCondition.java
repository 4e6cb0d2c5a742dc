/*
 * Works out from JPA annotations, read by reflection, how two entity types join: a foreign-key
 * column on the source, a column on the target, or a join table. Callers set both EntityTypeInfo
 * sides and then call init. init builds the id, finds the field that links the two classes,
 * classifies it with getJoinType and reads column names in initJoinColumn. If the link was found
 * only on the target class, adjustForReverseReference then swaps the sides. Every derived getter
 * returns null until init has run.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinCondition {

  private static Logger logger = LoggerFactory.getLogger(JoinCondition.class);

  private String id;
  private EntityTypeInfo sourceEntityType;
  private EntityTypeInfo targetEntityType;
  private String sourceClassname;
  private String targetClassname;
  /**
   * Name of the field that carries the link. The entity-pair lookup writes it, and for TARGET
   * joins it is replaced by the mappedBy field on the target entity.
   */
  private String joinPropertyName;
  
  private JoinType joinType;
  /**
   * For SOURCE this is the foreign-key column of the source field. For TABLE it is the join
   * table's first join column. It stays null for TARGET until a reverse swap moves a column here.
   */
  private String sourceJoinColumn;
  private String targetJoinColumn;
  private String joinTableName;

  private String sourceIdName;
  private String targetIdName;

  /**
   * Set by init when the source class has no property of the target type. The field then came from
   * the target class, so the sides must be swapped at the end.
   */
  private boolean targetFieldTypeNotInSource = false;

  public JoinType getJoinType() {
    return joinType;
  }

  public String getSourceJoinColumn() {
    return sourceJoinColumn;
  }

  public String getTargetJoinColumn() {
    return targetJoinColumn;
  }

  public String getJoinTableName() {
    return joinTableName;
  }

  public String getSourceIdName() {
    return sourceIdName;
  }

  public String getTargetIdName() {
    return targetIdName;
  }

  public String getId() {
    return id;
  }

  public EntityTypeInfo getSourceEntityType() {
    return sourceEntityType;
  }

  public EntityTypeInfo getTargetEntityType() {
    return targetEntityType;
  }

  public void setSourceEntityType(EntityTypeInfo sourceEntityType) {
    this.sourceEntityType = sourceEntityType;
  }

  public void setTargetEntityType(EntityTypeInfo targetEntityType) {
    this.targetEntityType = targetEntityType;
  }

  public String getJoinPropertyName() {
    return joinPropertyName;
  }

  public String getSourceClassname() {
    return sourceClassname;
  }

  public String getTargetClassname() {
    return targetClassname;
  }
  
  /**
   * Both setters must run before this. The id joins the entity names with a colon, so entities
   * named Order and Customer give "Order:Customer". The first lookup searches the source for a
   * property of the target class; the second searches the target for one of the source class.
   */
  public void init() {
    //If no sufficient information is supplied to the join condition we are about to terminate.
    if (sourceEntityType == null || targetEntityType == null) {
      throw new MetadataException("Both join sides have to be defined");
    }
    id = sourceEntityType.getName() + ":" + targetEntityType.getName();
    sourceIdName = sourceEntityType.getIdName();
    targetIdName = targetEntityType.getIdName();
    sourceClassname = sourceEntityType.getTypeInfo().getType().getSimpleName();
    targetClassname = targetEntityType.getTypeInfo().getType().getSimpleName();
    Field sourceField = getReferenceField(sourceEntityType, targetEntityType);
    if (sourceField == null) {
      targetFieldTypeNotInSource = true;
      sourceField = getReferenceField(targetEntityType, sourceEntityType);
    }
    // Classification and column reading run on whichever field was found, still in that field's
    // own orientation, before any swap happens.
    joinType = getJoinType(sourceField);
    initJoinColumn(sourceField);
    //Inverting current join condition so we will be able to handle join to the child
    //entity and not to entity that have 'no value' field
    if (targetFieldTypeNotInSource) {
      adjustForReverseReference();
    }
  }
  
  // Swaps the join sides when the reference field was found on the target entity.
  private void adjustForReverseReference() {
    // A SOURCE key found on the target's field sits on the target side when seen from the real
    // source. So SOURCE becomes TARGET and its column moves over, TARGET becomes SOURCE the same
    // way, and TABLE keeps its type and only exchanges the two join-table columns.
    if (joinType == JoinType.SOURCE) {
      joinType = JoinType.TARGET;
      targetJoinColumn = sourceJoinColumn;
      sourceJoinColumn = null;
    } else if (joinType == JoinType.TARGET) {
      joinType = JoinType.SOURCE;
      sourceJoinColumn = targetJoinColumn;
      targetJoinColumn = null;
    } else if (joinType == JoinType.TABLE) {
       String temp = sourceJoinColumn;
       sourceJoinColumn = targetJoinColumn;
       targetJoinColumn = temp;
    }
  }
  
  /**
   * Fills the column fields for the joinType already computed. The field passed in must carry the
   * annotation that joinType came from, or the annotation lookups below return null.
   */
  private void initJoinColumn(Field sourceField) {
    switch (joinType) {
    case TABLE:
      ManyToMany manyToMany = sourceField.getAnnotation(ManyToMany.class);
      JoinTable joinTable = sourceField.getAnnotation(JoinTable.class);
      // Without JoinTable on this field, the table is read from the field that mappedBy names on
      // the target entity.
      if (joinTable == null) {
        String mappedBy = manyToMany.mappedBy();
        Field targetField = getReferenceField(targetEntityType, mappedBy);
        joinTable = targetField.getAnnotation(JoinTable.class);
      }
      joinTableName = joinTable.name();
      // Only the first entry of each column array is read, so a composite key contributes just its
      // first column.
      sourceJoinColumn = joinTable.joinColumns()[0].name();
      targetJoinColumn = joinTable.inverseJoinColumns()[0].name();
      break;
    case SOURCE:
      JoinColumn sourceColumn = sourceField.getAnnotation(JoinColumn.class);
      sourceJoinColumn = sourceColumn.name();
      break;
    case TARGET:
      // A TARGET join keeps the key on the other entity. mappedBy names the field there: its
      // JoinColumn gives the column, and its name replaces joinPropertyName.
      String mappedBy = null;
      OneToOne one2One = sourceField.getAnnotation(OneToOne.class);
      if (one2One != null) {
        mappedBy = one2One.mappedBy();
      } else {
        OneToMany one2Many = sourceField.getAnnotation(OneToMany.class);
        mappedBy = one2Many.mappedBy();
      }
      Field targetField = getReferenceField(targetEntityType, mappedBy);
      JoinColumn targetColumn = targetField.getAnnotation(JoinColumn.class);
      targetJoinColumn = targetColumn.name();
      joinPropertyName = targetField.getName();
      break;
    default:
      throw new MetadataException("Unexpected join type");
    }
  }

  /**
   * Checks run in order. ManyToMany gives TABLE. OneToOne gives SOURCE with a JoinColumn and
   * TARGET without one. Any other field gives SOURCE with a JoinColumn and otherwise TARGET, so a
   * field with none of these annotations also yields TARGET.
   */
  JoinType getJoinType(Field field) {
    if (field.getAnnotation(ManyToMany.class) != null) {
      return JoinType.TABLE;
    } else if (field.getAnnotation(OneToOne.class) != null) {
      if (field.getAnnotation(JoinColumn.class) != null) {
        return JoinType.SOURCE;
      }
      return JoinType.TARGET;
    } else if (field.getAnnotation(JoinColumn.class) != null) {
      return JoinType.SOURCE;
    }
    return JoinType.TARGET;
  }

  /**
   * Returns the first property of source whose component type equals the target class exactly, so
   * a subclass of the target does not match. The result is the field declared under that name. As
   * a side effect it records the property name in joinPropertyName.
   */
  private Field getReferenceField(EntityTypeInfo source, EntityTypeInfo target) {
    Class<?> sourceType = source.getTypeInfo().getType();
    Class<?> targetType = target.getTypeInfo().getType();
    String targetPropertyName = null;
    for (PropInfo property : source.getProperties()) {
      Class<?> sourcePropertyType = property.getComponentType();
      if (targetType.equals(sourcePropertyType)) {
        targetPropertyName = property.getName();
        break;
      }
    }
    //If the class containing the join property cant be found we will try to find the join property for
    //the child table.
    if (StringUtils.isBlank(targetPropertyName)) {
      return null;
    }
    try {
      // getDeclaredField sees only fields declared by this class, not inherited ones. A miss is
      // logged at debug level and treated the same as no match.
      java.lang.reflect.Field declaredField = sourceType.getDeclaredField(targetPropertyName);
      joinPropertyName = targetPropertyName;
      return declaredField;
    } catch (Exception e) {
      logger.debug("::JoinCondition::getReferenceField::source:" + (source == null ? "null"
          : source.getName()) + ";target:" + (target == null ? "null" : target.getName()) + "::", e);
      return null;
    }
  }

  /**
   * Unlike the pair lookup, a missing field here is fatal and surfaces as a MetadataException.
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
    // Leaves out the class names and joinPropertyName.
    return "JoinCondition [id=" + id + ", sourceEntityType=" + sourceEntityType + ", targetEntityType="
        + targetEntityType + ", joinType=" + joinType + ", sourceJoinColumn=" + sourceJoinColumn
        + ", targetJoinColumn=" + targetJoinColumn + ", joinTableName=" + joinTableName + ", sourceIdName="
        + sourceIdName + ", targetIdName=" + targetIdName + "]";
  }

}
