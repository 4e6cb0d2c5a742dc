/*
 * Loads one entity by its type-safe key through the context's DAO and stores it in the context.
 * Update, merge or delete requests that the entity type does not permit are rejected first. For
 * update and merge, the stored entity is a proxy from EntityInvocationHandler instead of the
 * loaded object.
 */
package com.sap.odataframework.core.command.support.entity;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.jpa.EntityInvocationHandler;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.exception.BusinessException;

import javax.persistence.metamodel.EntityType;

/**
 * get a single record
 * 
 *
 */
public class GetEntityCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		EntityContext context = (EntityContext) commandContext;
		CommandType type = context.getCommandType();
		EntityType<?> jpaEntityType = context.getJPAEntityType();
		Object typeSafeEntityKey = context.getTypeSafeEntityKey();

		EntityTypeInfo eti = context.getMetadata().getODataService()
				.getEntityTypeInfoByClass(jpaEntityType.getJavaType());
		// Permission checks run before the lookup, so a forbidden request fails with P132B308 or
		// P132B309 even when the key does not exist.
		if ((type == CommandType.UPDATE_ENTITY || type == CommandType.MERGE_ENTITY) && !eti.isUpdatable()) {
			throw new BusinessException("P132B308", eti.getName());
		}
		if (type == CommandType.DELETE_ENTITY && !eti.isDeletable()) {
			throw new BusinessException("P132B309", eti.getName());
		}

		GenericDAO<Object> genericDao = context.getOperator();
		Object jpaEntity = genericDao.find((Class<Object>) jpaEntityType.getJavaType(), typeSafeEntityKey);
		// A missing row raises P132B500 with the key instead of leaving the context entity null.
		if (jpaEntity == null)
			throw new BusinessException("P132B500", typeSafeEntityKey);

		// Only update and merge get the proxy; delete and plain reads store the object exactly as
		// the DAO returned it.
		if (type == CommandType.UPDATE_ENTITY || type == CommandType.MERGE_ENTITY)
			jpaEntity = new EntityInvocationHandler(jpaEntity).getProxyEntity();
		((EntityContextImpl) context).setJpaEntity(jpaEntity);
		return false;
	}

}
