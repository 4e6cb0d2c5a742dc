/*
 * Merges the JPA entity held in the context through the context's DAO, then applies the incoming
 * OData entity's links to it. Unlike the merge command, it copies no properties and makes no
 * permission check of its own.
 */
package com.sap.odataframework.core.command.support.entity;

import com.sap.businessone.odata4j.core.OEntity;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.odataframework.dao.GenericDAO;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

/**
 * update the properties
 * 
 *
 */
public class UpdateEntityCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		EntityContext context = (EntityContext) commandContext;
		EntityManager em = context.getEntityManager();
		EntityType<?> jpaEntityType = context.getJPAEntityType();
		Object mergedEntity = context.getJpaEntity();

		OEntity entity = context.getEntity();

		GenericDAO genericDao = context.getOperator();
		// The merge's return value is ignored, and links are applied afterwards to the same object
		// that was passed to merge.
		genericDao.merge(mergedEntity);
		CommandsUtils.applyOLinks(context.getMetadata().getODataService(), em, jpaEntityType, entity.getLinks(), mergedEntity);
		// Returns true only inside a batch context.
		if(context.isBatchContext())
			return true;
		else
			return false;
	}

}
