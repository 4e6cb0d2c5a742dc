/*
 * Deletes the JPA entity held in the command context through the context's DAO. It first checks
 * that the entity's type info marks the type as deletable.
 */
package com.sap.odataframework.core.command.support.entity;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.exception.BusinessException;

/**
 * delete a single record
 * 
 *
 */
public class DeleteEntityCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		EntityContext context = (EntityContext) commandContext;
		// Type info is looked up by the runtime class of the entity already in the context, so an
		// entity must be set before this command runs.
		EntityTypeInfo eti = context.getMetadata().getODataService().getEntityTypeInfoByClass(context.getJpaEntity().getClass());
		if(!eti.isDeletable()){
			// A type not marked deletable is refused with P132B309 and the type name, and nothing
			// is deleted.
			throw new BusinessException("P132B309", "Delete Not Permission", eti.getName());
		}

		GenericDAO genericDao = context.getOperator();
		genericDao.delete(context.getJpaEntity());
		// Returns true only inside a batch context; otherwise false.
		if(context.isBatchContext())
			return true;
		else
			return false;
	}
}
