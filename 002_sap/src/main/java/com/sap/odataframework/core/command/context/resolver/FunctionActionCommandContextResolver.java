/*
 * Builds a function context for a call bound to an entity: it reads the call parameters from the
 * payload, query options from the URI, and the entity set and key from the resource. The function
 * import is looked up in the metadata by the resource's function name, and the settings built from
 * the version, metadata, function name and URI info steer the payload parsing.
 */
package com.sap.odataframework.core.command.context.resolver;

import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.context.AbstractCommandContextResolver;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.builder.ContextBuilder;
import com.sap.odataframework.core.command.context.builder.FunctionContextBuilder;
import com.sap.odataframework.core.command.context.support.FunctionContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.web.resource.definition.HttpHeaderDefinition;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.util.Map;

import org.springframework.http.MediaType;

public class FunctionActionCommandContextResolver extends AbstractCommandContextResolver {

	/**
	 * Narrowed from the generic ContextBuilder in the constructor; a builder of another type
	 * throws ClassCastException there.
	 */
	private FunctionContextBuilder builder;

	public FunctionActionCommandContextResolver(ContextBuilder builder) {
		this.builder = (FunctionContextBuilder) builder;
	}

	@Override
	public CommandContext parser(ODataRequest req) {
		CommandType commandType = req.getOperation().getCommandType();
		ODataVersion version = req.getHeader().getDataServiceVersion();
		// Unlike the entity resolver, the function name, not the entity set, drives these
		// settings.
		Settings settings = builder.getSettings(version, req.getEdmDataServices(),
				req.getResource().getFunctionName(), req.getParameters().getUriInfo());
		// The media type passed here is normalized by getMediaType, so a missing or form-encoded
		// content type still reads the payload as JSON.
		Map<String, Object> parameters = builder.getPayloadAttribute(getMediaType(req.getHeader()), settings,
				req.getPayload());

		QueryInfo queryInfo = builder.getQueryInfoFromUriInfo(req.getParameters());
		String entitySetName = req.getResource().getEntitySetName();
		// The resource must carry an entity id here; with a null one toString throws
		// NullPointerException, as there is no empty check like in the entity resolver.
		OEntityKey entityKey = OEntityKey.parse(req.getResource().getEntityId().toString());
		EdmFunctionImport functionImport = builder.getEdmFunctionImport(req.getEdmDataServices(),
				req.getResource().getFunctionName());

		// This constructor form keeps the entity set and key, unlike the unbound function
		// resolver.
		return new FunctionContextImpl(commandType, req.getEdmDataServices(), entitySetName, entityKey, queryInfo,
				functionImport, parameters);
	}

	/**
	 * Chooses the media type for payload parsing: JSON when the header or its media type is
	 * missing, JSON for anything compatible with form-urlencoded, else the request's own type.
	 */
	private MediaType getMediaType(HttpHeaderDefinition httpHeaders) {
		if (httpHeaders == null || httpHeaders.getMediaType() == null) {
			return MediaType.APPLICATION_JSON;
		} else if (httpHeaders.getMediaType().isCompatibleWith(MediaType.APPLICATION_FORM_URLENCODED)) {
			return MediaType.APPLICATION_JSON;
		} else {
			return httpHeaders.getMediaType();
		}
	}
}
