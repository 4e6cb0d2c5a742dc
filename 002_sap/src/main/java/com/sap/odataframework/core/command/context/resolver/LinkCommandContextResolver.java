/*
 * Builds link contexts for navigation links between entities. GET_LINKS requests go to a read path
 * that keeps the query options; all other commands go to a write path that derives the linked
 * entity id from the resource's target id and the target entity id from the payload. The class
 * keeps its own builder, and both paths it uses are declared here.
 */
package com.sap.odataframework.core.command.context.resolver;

import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.core.OEntityIds;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.builder.ContextBuilder;
import com.sap.odataframework.core.command.context.builder.LinkContextBuilder;
import com.sap.odataframework.core.command.context.support.LinkContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.apache.commons.lang.StringUtils;

public class LinkCommandContextResolver extends AbstractConfigurableCommandContextResolver {

	/**
	 * Hides the inherited builder field; the constructor sets only this one, so the inherited
	 * field stays null and the methods below read this field.
	 */
	private LinkContextBuilder builder;

	public LinkCommandContextResolver(ContextBuilder builder) {
		this.builder = (LinkContextBuilder) builder;
	}

	@Override
	public CommandContext parser(ODataRequest req) {
		CommandType commandType = req.getOperation().getCommandType();
		EdmDataServices metadata = req.getEdmDataServices();
		String entitySetName = req.getResource().getEntitySetName();
		String entityId = req.getResource().getEntityId();
		// A null or empty entity id gives a null key, as in the entity resolver.
		OEntityKey entityKey = StringUtils.isNotEmpty(req.getResource().getEntityId()) ? OEntityKey.parse(entityId)
				: null;
		String targetNavProp = req.getResource().getTargetNavProp();

		if (commandType == CommandType.GET_LINKS) {
			return parserAsRead(req, commandType, metadata, entitySetName, entityKey, targetNavProp);
		}

		// Calls the six-argument overload declared below, not the inherited five-argument write
		// helper.
		return parserAsWrite(req, commandType, metadata, entitySetName, entityKey, targetNavProp);
	}

	@Override
	protected CommandContext parserAsRead(ODataRequest req, CommandType commandType, EdmDataServices metadata,
			String entitySetName, OEntityKey entityKey, String targetNavProp) {
		// Overridden so the query info comes from the link builder and the result is a
		// LinkContextImpl.
		QueryInfo queryInfo = builder.getQueryInfoFromUriInfo(req.getParameters());
		return new LinkContextImpl(commandType, metadata, entitySetName, entityKey, targetNavProp, queryInfo);
	}

	protected CommandContext parserAsWrite(ODataRequest req, CommandType commandType, EdmDataServices metadata,
			String entitySetName, OEntityKey entityKey, String targetNavProp) {

		// A null or empty target id leaves the key null, and the source entity id then stays null
		// as well.
		OEntityKey sourceEntityKey = StringUtils.isNotEmpty(req.getResource().getTargetId())
				? OEntityKey.parse(req.getResource().getTargetId()) : null;
		OEntityId sourceEntity = null;

		if (sourceEntityKey != null) {
			// The entity id string is the navigation property name followed by the key string, so
			// a property Orders and a key string (5) are parsed as Orders(5).
			sourceEntity = OEntityIds.parse(targetNavProp + sourceEntityKey.toKeyString());
		}

		OEntityId targetEntity = null;

		// The payload names the entity to link to; the builder parses it using the request media
		// type and URI info, and an empty body leaves the target null.
		if (StringUtils.isNotEmpty(req.getPayload())) {
			targetEntity = builder.getTargetEntity(metadata, req.getHeader().getMediaType(),
					req.getParameters().getUriInfo(), req.getPayload());
		}

		// Both entity ids may be null here, depending on the target id and the payload.
		return new LinkContextImpl(commandType, metadata, entitySetName, entityKey, sourceEntity, targetEntity,
				targetNavProp);
	}
}
