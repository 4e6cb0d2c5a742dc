/*
 * Resolves JPA metamodel entity types and attributes for configured entities. In-memory entities
 * go to a MemoryEntitySource, and all others go to a JpaEntitySource built on the given Metamodel.
 * findAttribute builds on findEntityType, then falls back to the entity's configured properties.
 */
package com.sap.businessone.odata4j.config;

import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Field;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

public class EntityTypeFinder {

    private JpaEntitySource    jpaEntitySource;
    private MemoryEntitySource memoryEntitySource;

    public EntityTypeFinder(Metamodel mm) {
        jpaEntitySource = new JpaEntitySource(mm);
        memoryEntitySource = new MemoryEntitySource();

    }

    public EntityType<?> findEntityType(EntityTypeInfo entityTypeInfo) {

        if (entityTypeInfo.isInMemory()) {
            return memoryEntitySource.getEntityType(entityTypeInfo);
        } else {
            return jpaEntitySource.getEntityType(entityTypeInfo);
        }

    }

    public Attribute<?, ?> findAttribute(EntityTypeInfo entityTypeInfo, String propName) {

        EntityType<?> et = findEntityType(entityTypeInfo);

        // Metamodel attributes are matched by exact name first.
        for (Attribute<?, ?> att : et.getAttributes()) {

            if (att.getName().equals(propName)) {
                return att;
            }
        }

        // Otherwise a configured property is backed by a transient attribute built from the
        // class's field. A SecurityException there is swallowed and, like a missing property, ends
        // in a SystemException naming the entity set.
        PropInfo propInfo = entityTypeInfo.findProperty(propName);

        if (propInfo != null) {
            try {
                Field field = ClassUtil.getVisibleField(entityTypeInfo.getTypeInfo().getType(), propInfo.getName());
                return new TransientSingularAttributeImpl<>(field);

            } catch (SecurityException e) {
            }
        }

        throw new SystemException(propName + " can't be found in " + entityTypeInfo.getEntitySetName());

    }

}
