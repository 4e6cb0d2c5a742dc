/*
 * Removes a link between two JPA entities behind an OData navigation property. execute loads the
 * source entity by its key through the session's current entity manager and looks up the
 * navigation property. deleteLink then either clears a single reference when no target key is
 * given, or removes the target from the source's collection and merges the source. After that,
 * deleteReverseLink removes the source from the matching property on the target. Any failure along
 * that path surfaces as one SystemException.
 */
package com.sap.odataframework.core.command.support.link;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.LinkContext;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.beanutils.PropertyUtils;

public class DeleteLinkCommand extends CommandSupport implements Command {

    @Override
    public boolean execute(CommandContext commandContext) {
        LinkContext context = (LinkContext)commandContext;
        EntityManager em = JPASession.currentEntityManager();
        // retrieve service information
        EdmEntitySet srcEes = context.getMetadata().getEdmEntitySet(context.getEntitySetName());
        ODataService oDataService = context.getMetadata().getODataService();
        // retrieve entity info for the source entity by name
        EntityTypeInfo sourceEti = oDataService.getEntityTypeInfoByName(srcEes.getType().getName());
        // The key comes from the context already converted to the JPA id type; em.find returns
        // null when no such row exists.
        Object sourceJpaEntity = em.find(sourceEti.getTypeInfo().getType(), context.getTypeSafeEntityKey());
        // keys for the target entity
        OEntityKey targetKey = context.getSourceOEntityKey();

        // The navigation property is matched by its service-facing name, while propInfo.getName()
        // gives the bean property that PropertyUtils later reads and writes.
        PropInfo propInfo = sourceEti.findPropertyByServiceName(context.getNavProp());
        try {
            // If key is null, delete association
            deleteLink(em, sourceJpaEntity, targetKey, propInfo, oDataService);
        } catch (Exception e) {
            // Every exception from deleteLink, checked reflection errors and runtime ones alike,
            // is replaced by this fixed message code.
            throw new SystemException("P132S101");    // $NON-NLS-1$
        }

        // The result is true only inside a batch context and false otherwise.
        if (context.isBatchContext()) {
            return true;
        }
        return false;
    }

    private void deleteLink(EntityManager em, Object sourceJpaEntity, OEntityKey targetKey, PropInfo propInfo,
            ODataService oDataService) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // With no target key the property is set to null whether it is single-valued or a
        // collection, the source is merged, and the reverse side is left untouched.
        if (targetKey == null) {
            PropertyUtils.setProperty(sourceJpaEntity, propInfo.getName(), null);
            em.merge(sourceJpaEntity);
            return;
        }

        // retrieve entity info for the target entity
        EntityTypeInfo targetEti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
        EntityType<?> targetJpaEntityType = oDataService.getEntityTypeFinder().findEntityType(targetEti);
        Object targetTypeSafeEntityKey = CommandsUtils.typeSafeEntityKey(oDataService, em, targetJpaEntityType, targetKey);
        // The target key is converted to the id type of the target JPA entity type before the
        // lookup.
        Object targetJpaEntity = em.find(targetEti.getTypeInfo().getType(), targetTypeSafeEntityKey);

        if (propInfo.isCollection()) {
            Object values = PropertyUtils.getProperty(sourceJpaEntity, propInfo.getName());
            // remove relies on the target entity's equals; a null or non-collection value is
            // written back unchanged.
            if (values != null && values instanceof Collection) {
                Collection<?> valueCollection = (Collection<?>)values;
                valueCollection.remove(targetJpaEntity);
            }
            PropertyUtils.setProperty(sourceJpaEntity, propInfo.getName(), values);
        }
        // For a single-valued property with a target key, the source is merged as loaded, so only
        // the reverse side below changes.
        em.merge(sourceJpaEntity);
        deleteReverseLink(em, sourceJpaEntity, targetJpaEntity, propInfo, oDataService);
    }

    private void deleteReverseLink(EntityManager em, Object sourceJpaEntity, Object targetJpaEntity, PropInfo propInfo,
            ODataService oDataService) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // retrieve entity info for the target entity
        EntityTypeInfo targetEti = oDataService.getEntityTypeInfoByClass(targetJpaEntity.getClass());
        // get target property with the same component type as the source entity bean
        PropInfo targetPropInfo = null;
        // The first property on the target whose component type is exactly the source's class is
        // taken; the == comparison means a subclass of the source will not match.
        for (PropInfo tPropInfo : targetEti.getProperties()) {
            if (tPropInfo.getComponentType() == sourceJpaEntity.getClass()) {
                targetPropInfo = tPropInfo;
                break;
            }
        }
        // No matching property means there is no reverse side, and the target is neither changed
        // nor merged.
        if (targetPropInfo == null) {
            return;
        }
        if (targetPropInfo.isCollection()) {
            Object values = PropertyUtils.getProperty(targetJpaEntity, targetPropInfo.getName());
            if (values != null && values instanceof Collection) {
                Collection<?> valueCollection = (Collection<?>)values;
                valueCollection.remove(sourceJpaEntity);
            }
            PropertyUtils.setProperty(targetJpaEntity, targetPropInfo.getName(), values);
        }
        // A single-valued reverse property is not cleared; the target is merged as it is.
        em.merge(targetJpaEntity);
    }
}
