/*
 * Builds a function context for an unbound call: parameters come from the payload, query options
 * from the URI, and the function import from the metadata by the resource's function name. No
 * entity set or key is read, and the request's get-value flag is passed on.
 */
package com.sap.odataframework.core.command.context.resolver;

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

public class FunctionCommandContextResolver extends AbstractCommandContextResolver {

	/**
	 * Narrowed from the generic ContextBuilder in the constructor; any other builder type throws
	 * ClassCastException.
	 */
	private FunctionContextBuilder builder;

	public FunctionCommandContextResolver(ContextBuilder builder) {
		this.builder = (FunctionContextBuilder) builder;
	}

	@Override
	public CommandContext parser(ODataRequest req) {
		CommandType commandType = req.getOperation().getCommandType();
		ODataVersion version = req.getHeader().getDataServiceVersion();
		// Settings depend on the version, metadata, function name and URI info, and only feed the
		// payload parsing below.
		Settings settings = builder.getSettings(version, req.getEdmDataServices(),
				req.getResource().getFunctionName(), req.getParameters().getUriInfo());
		// A request without a usable content type still has its payload read, as JSON.
		Map<String, Object> parameters = builder.getPayloadAttribute(getMediaType(req.getHeader()), settings,
				req.getPayload());

		QueryInfo queryInfo = builder.getQueryInfoFromUriInfo(req.getParameters());
		// Looked up by the same function name that the settings above were built from.
		EdmFunctionImport functionImport = builder.getEdmFunctionImport(req.getEdmDataServices(),
				req.getResource().getFunctionName());

		// The get-value flag from the URI parameters lets the context tell a raw value request
		// from a normal call.
		return new FunctionContextImpl(commandType, req.getEdmDataServices(), queryInfo, functionImport,
				parameters, req.getParameters().isGetValue());
	}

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
