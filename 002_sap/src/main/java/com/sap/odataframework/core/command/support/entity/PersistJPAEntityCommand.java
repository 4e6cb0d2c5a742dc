/*
 * Inserts the JPA entity held in the context through the context's DAO, after checking that its
 * type is marked insertable; otherwise it throws P132B307 with the type name.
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
 * add the record to database
 * 
 *
 */
public class PersistJPAEntityCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		EntityContext context = (EntityContext) commandContext;
		
		// Type info is keyed by the entity's runtime class, so the context must already hold the
		// new entity.
		EntityTypeInfo eti = context.getMetadata().getODataService().getEntityTypeInfoByClass(context.getJpaEntity()
				.getClass());
		if (!eti.isInsertable()) {
			throw new BusinessException("P132B307", eti.getName());
		}

		GenericDAO genericDao = context.getOperator();
		genericDao.persist(context.getJpaEntity());
		// Returns true only inside a batch context.
		if(context.isBatchContext())
			return true;
		else
			return false;
	}
}
