/*
 * Copies the properties and links of the incoming OData entity onto the JPA entity already in the
 * context, then merges it through the context's DAO. Entity types not marked updatable are
 * refused.
 */
package com.sap.odataframework.core.command.support.entity;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.exception.BusinessException;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

/**
 * merge the properties
 * 
 *
 */
public class MergeEntityCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		
		EntityContext context = (EntityContext) commandContext;
		EntityManager em = context.getEntityManager();
		EntityType<?> jpaEntityType = context.getJPAEntityType();
		Object jpaEntity = context.getJpaEntity();

		EntityTypeInfo eti = context.getMetadata().getODataService()
				.getEntityTypeInfoByClass(context.getJpaEntity().getClass());
		// The check runs before anything is copied, so a refused request leaves the entity
		// untouched.
		if (!eti.isUpdatable()) {
			throw new BusinessException("P132B308", eti.getName());
		}
		
		OEntity entity = context.getEntity();
		// Properties are applied before links, and both before the merge, so the merge call
		// receives the entity with all incoming changes applied.
		CommandsUtils.applyOProperties(context.getMetadata().getODataService(), em, jpaEntityType, entity.getProperties(), jpaEntity);
		CommandsUtils.applyOLinks(context.getMetadata().getODataService(), em, jpaEntityType, entity.getLinks(), jpaEntity);

		GenericDAO genericDao = context.getOperator();
		genericDao.merge(jpaEntity);
		// Returns true only inside a batch context.
		if(context.isBatchContext())
			return true;
		else
			return false;
	}

}
