/*
 * Turns an OData request into an entity command context, offering subclasses two helpers: a write
 * path that deserializes the request body into an OEntity and a read path that builds query
 * options from the request parameters. Both helpers read the builder field, so a subclass must
 * assign it before calling either.
 */
package com.sap.odataframework.core.command.context.resolver;

import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.context.AbstractCommandContextResolver;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.builder.EntityContextBuilder;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractConfigurableCommandContextResolver extends AbstractCommandContextResolver {
	
	/**
	 * Set by subclass constructors; the helpers below call it without a null check.
	 */
	protected EntityContextBuilder builder;

	protected CommandContext parserAsWrite(ODataRequest req, CommandType commandType, EdmDataServices metadata,
			String entitySetName, OEntityKey entityKey) {
		
		OEntity oentity = null;
		
		// StringUtils.isNotEmpty is false for both null and "", so a request without a body leaves
		// oentity null and the context carries only the key.
		if (StringUtils.isNotEmpty(req.getPayload())) {
			ODataVersion version = req.getHeader().getDataServiceVersion();
			// The settings are built from the request resource's entity set name and the data
			// service version, and they steer how the payload is read in the given media type.
			Settings settings = builder.getSettings(version, metadata, req.getResource().getEntitySetName(), entityKey);
			oentity = builder.getOEntity(req.getPayload(), req.getHeader().getMediaType(), settings);
		}
		
		return new EntityContextImpl(commandType, metadata, entitySetName, oentity, entityKey);
	}
	
	protected CommandContext parserAsRead(ODataRequest req, CommandType commandType, EdmDataServices metadata,
			String entitySetName, OEntityKey entityKey, String targetNavProp) {
		// No payload is read on this path; only the URI parameters shape the query info.
		QueryInfo queryInfo = builder.getQueryInfoFromUriInfo(req.getParameters());
		return new EntityContextImpl(commandType, metadata, entitySetName, entityKey, targetNavProp, queryInfo);
	}
}
