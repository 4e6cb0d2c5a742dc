package com.sap.odataframework.core.command.support.link;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.LinkContext;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.sbo.common.exception.BusinessException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Moves a link from the currently linked target (the "source" key) to a new target (the "target"
 * key), and keeps the reverse collection on both target entities in step.
 */
public class UpdateLinkCommand extends CommandSupport implements Command {

    @Override
    public boolean execute(CommandContext commandContext) {
        LinkContext context = (LinkContext)commandContext;
        EntityManager em = context.getEntityManager();
        // retrieve service information
        EdmEntitySet srcEes = context.getMetadata().getEdmEntitySet(context.getEntitySetName());
        ODataService oDataService = context.getMetadata().getODataService();

        // retrieve entity info for the source entity by name
        EntityTypeInfo sourceEti = oDataService.getEntityTypeInfoByName(srcEes.getType().getName());
        // key of the source entity
        Object srcTypeSafeEntityKey = context.getTypeSafeEntityKey();

        // retrieve the source entity
        Object sourceJpaEntity = context.getJpaEntity();
        // An entity already held by the context is reused; it is only looked up when absent.
        if (sourceJpaEntity == null) {
            sourceJpaEntity = em.find(sourceEti.getTypeInfo().getType(), srcTypeSafeEntityKey);
        }
        // The updatable check runs after the source is resolved and before anything is changed. It
        // fails with the entity type name as the message argument.
        if (!sourceEti.isUpdatable()) {
            throw new BusinessException("P132B308", new Object[] { sourceEti.getName() }); // $NON-NLS-1$
        }

        // get the property to be updated
        PropInfo propInfo = sourceEti.findPropertyByServiceName(context.getNavProp());
        // retrieve entity info for the target entity
        EntityTypeInfo targetEti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
        EntityType<?> targetJpaEntityType = oDataService.getEntityTypeFinder().findEntityType(targetEti);

        // keys for the target entity
        OEntityKey newKey = context.getTargetOEntityKey();
        // This key names the entity currently linked, which is replaced by the entity under
        // newKey.
        OEntityKey oldKey = context.getSourceOEntityKey();

        // retrieve the target entity
        Object targetTypeSafeEntityKey = CommandsUtils.typeSafeEntityKey(oDataService, em, targetJpaEntityType, newKey);
        // Both the new and the old entity are loaded through the navigation property's component
        // type.
        Object targetJpaEntity = em.find(targetJpaEntityType.getJavaType(), targetTypeSafeEntityKey);
        Object oldTypeSafeEntityKey = CommandsUtils.typeSafeEntityKey(oDataService, em, targetJpaEntityType, oldKey);
        Object oldJpaEntity = em.find(targetJpaEntityType.getJavaType(), oldTypeSafeEntityKey);

        try {
            // Update source JPA entity reference according to navigation property type (1 or n)
            if (!propInfo.isCollection()) {
                // A single-valued property is just reassigned, and no reverse link is updated.
                PropertyUtils.setProperty(sourceJpaEntity, propInfo.getName(), targetJpaEntity);
            } else {
                updateLink(em, sourceJpaEntity, targetJpaEntity, oldJpaEntity, propInfo, oDataService);
            }
            // synchronize entity state with the database
            em.merge(sourceJpaEntity);
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException carrying the original message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }

        if (context.isBatchContext()) {
            return true;
        }
        return false;
    }

    private void updateLink(EntityManager em, Object sourceJpaEntity, Object targetJpaEntity, Object oldJpaEntity,
            PropInfo propInfo, ODataService oDataService) throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        Object values = PropertyUtils.getProperty(sourceJpaEntity, propInfo.getName());
        if (values != null && values instanceof Collection) {
            @SuppressWarnings("unchecked")
            Collection<Object> valueCollection = (Collection<Object>)values;
            // The old entity is removed before the new one is added, so when both keys name the
            // same entity it stays in the collection.
            valueCollection.remove(oldJpaEntity);
            valueCollection.add(targetJpaEntity);
        }
        // The collection is written back as the same instance, even when it was null or not a
        // Collection.
        PropertyUtils.setProperty(sourceJpaEntity, propInfo.getName(), values);
        // synchronize entity state with the database
        em.merge(sourceJpaEntity);
        // if possible update reverse link source entity -> target entities
        updateReverseLink(em, sourceJpaEntity, targetJpaEntity, oldJpaEntity, propInfo, oDataService);
    }

    private void updateReverseLink(EntityManager em, Object sourceJpaEntity, Object targetJpaEntity, Object oldJpaEntity,
            PropInfo propInfo, ODataService oDataService) throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        // retrieve entity info for the target entity
        EntityTypeInfo targetEti = oDataService.getEntityTypeInfoByClass(targetJpaEntity.getClass());
        // get target property with the same component type as the source entity bean
        PropInfo targetPropInfo = null;
        // The reverse property is the first whose component type is exactly the source's runtime
        // class. If none is found, the targets are left alone.
        for (PropInfo tPropInfo : targetEti.getProperties()) {
            if (tPropInfo.getComponentType() == sourceJpaEntity.getClass()) {
                targetPropInfo = tPropInfo;
                break;
            }
        }
        if (targetPropInfo == null) {
            return;
        }
        // Now search the old entity and delete the link to its reverse property
        Object values = PropertyUtils.getProperty(oldJpaEntity, targetPropInfo.getName());
        if (values != null && values instanceof Collection) {
            Collection<?> valueCollection = (Collection<?>)values;
            valueCollection.remove(sourceJpaEntity);
        }
        PropertyUtils.setProperty(oldJpaEntity, targetPropInfo.getName(), values);

        Object tValues = PropertyUtils.getProperty(targetJpaEntity, targetPropInfo.getName());
        if (tValues != null && tValues instanceof Collection) {
            @SuppressWarnings("unchecked")
            Collection<Object> valueCollection = (Collection<Object>)tValues;
            valueCollection.add(sourceJpaEntity);
        }
        PropertyUtils.setProperty(targetJpaEntity, targetPropInfo.getName(), tValues);
        // Both target entities are merged only after both edits, so neither side is persisted
        // half-updated.
        em.merge(oldJpaEntity);
        em.merge(targetJpaEntity);
    }

}
