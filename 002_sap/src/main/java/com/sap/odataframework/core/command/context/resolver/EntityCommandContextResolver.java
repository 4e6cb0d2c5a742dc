/*
 * Routes an entity request to the read or write helper of its base class after pulling the command
 * type, metadata, entity set name, key and navigation property out of the request resource.
 */
package com.sap.odataframework.core.command.context.resolver;

import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.builder.ContextBuilder;
import com.sap.odataframework.core.command.context.builder.EntityContextBuilder;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.apache.commons.lang.StringUtils;

public class EntityCommandContextResolver extends AbstractConfigurableCommandContextResolver {
	
	public EntityCommandContextResolver(ContextBuilder builder) {
		// The cast requires an EntityContextBuilder; any other ContextBuilder throws
		// ClassCastException here.
		this.builder = (EntityContextBuilder) builder;
	}
	
	@Override
	public CommandContext parser(ODataRequest req) {
		CommandType commandType = req.getOperation().getCommandType();
		EdmDataServices metadata = req.getEdmDataServices();
		String entitySetName = req.getResource().getEntitySetName();
		String entityId = req.getResource().getEntityId();
		// A null or empty entity id gives a null key, so the context then addresses the entity set
		// rather than a single entity.
		OEntityKey entityKey = StringUtils.isNotEmpty(req.getResource().getEntityId()) ? OEntityKey.parse(entityId)
				: null;
		String navProperty = req.getResource().getTargetNavProp();
		
		// Only these four read commands take the read path; every other command type, whatever it
		// is, goes to the write path.
		if (commandType == CommandType.GET_ENTITY
		 || commandType == CommandType.GET_ENTITIES
		 || commandType == CommandType.GET_COUNT
		 || commandType == CommandType.GET_VALUE) {
			return parserAsRead(req, commandType, metadata, entitySetName, entityKey, navProperty);
		}
		
		return parserAsWrite(req, commandType, metadata, entitySetName, entityKey);
	}
}
