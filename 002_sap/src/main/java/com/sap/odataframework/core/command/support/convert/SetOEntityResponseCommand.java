/*
 * Answers an entity request with the OEntity already stored on the entity context, wrapped as a
 * single-entity response. Unlike the list commands, it sets the response without first checking
 * for an existing one.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.support.CommandSupport;

public class SetOEntityResponseCommand extends CommandSupport implements Command{

	@Override
	public boolean execute(CommandContext _context) {
		EntityContext context = (EntityContext)_context;
		OEntity oentity = context.getEntity();

	    ((EntityContextImpl)context).setResponse(Responses.entity(oentity));
	    return false;
	}

}
