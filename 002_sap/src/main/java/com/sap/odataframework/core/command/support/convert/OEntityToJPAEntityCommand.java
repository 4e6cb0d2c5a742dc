/*
 * Converts the OData entity held on an entity context into a JPA entity and stores it back on the
 * context, where later commands read it as the JPA entity. The command type decides whether the
 * conversion runs as a create. Links are passed as enabled.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.CommandSupport;

public class OEntityToJPAEntityCommand extends CommandSupport implements Command {
	
	/**
	 * Passed straight to the conversion; nothing in this class changes it from true.
	 */
	private boolean withLinks = true;
	private boolean isCreate = false;
	
	@Override
	public boolean execute(CommandContext commandContext) {
		EntityContext context = (EntityContext)commandContext;

		CommandType commandType = context.getCommandType();
		// CREATE_ENTITY converts as a create, while CREATE_LINK and UPDATE_ENTITY convert an
		// existing entity; any other type leaves the field unchanged.
		switch (commandType) {
		case CREATE_ENTITY:
			isCreate = true;
			break;
			case CREATE_LINK:
			case UPDATE_ENTITY: 
				isCreate = false;
				break;
		}

		Object jpaEntity = CommandsUtils.createNewJPAEntity(context.getMetadata().getODataService(), 
				context.getEntityManager(), 
				context.getJPAEntityType(), 
				context.getEntity(), 
				withLinks, 
				isCreate);
		
		((EntityContextImpl)context).setJpaEntity(jpaEntity);
		
		// Returns false on every path, after the context has been updated.
		return false;
	}


}
