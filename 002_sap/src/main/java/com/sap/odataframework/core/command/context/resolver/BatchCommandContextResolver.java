/*
 * Builds one batch context from a list of requests by handing each request to the resolver of the
 * producer registered for its command type. The batch context is created first around two empty
 * maps and then filled, so after the loop it holds each request's context and command chain under
 * that request's batch index.
 */
package com.sap.odataframework.core.command.context.resolver;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.AbstractCommandContextResolver;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.BatchContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.producer.factory.ProducerFactory;
import com.sap.odataframework.core.producer.support.AbstractProducer;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BatchCommandContextResolver extends AbstractCommandContextResolver {

	/**
	 * Supplies the producer, and through it the resolver, for each command type in the batch.
	 */
	private ProducerFactory factory;

	public BatchCommandContextResolver(ProducerFactory factory) {
		this.factory = factory;
	}

	@Override
	public CommandContext parser(List<ODataRequest> batchRequest) {

		// Both maps are keyed by batch index; a repeated index replaces the earlier entry, and a
		// null index or value makes ConcurrentHashMap throw NullPointerException.
		Map<String, List<Command>> chainMap = new ConcurrentHashMap<>();
		Map<String, CommandContext> contextMap = new ConcurrentHashMap<>();
		CommandContext batchContext = new BatchContextImpl(batchRequest, chainMap, contextMap);

		for (ODataRequest request : batchRequest) {
			CommandType commandType = request.getOperation().getCommandType();
			// The cast requires the factory to return an AbstractProducer, otherwise a
			// ClassCastException ends the whole batch.
			AbstractProducer producer = (AbstractProducer) factory.getProducer(commandType);
			CommandContextResolver resolver = producer.getCommandContextResolver();
			CommandContext context = resolver.parser(request);
			// The commands come from the same resolver that built the context, and the context is
			// then flagged as a batch member before it is stored.
			List<Command> commands = resolver.getCommands(commandType, request); 
			((AbstractCommandContext) context).setIsBatchContext(true);
			String batchIndex = request.getBatchIndex();
			contextMap.put(batchIndex, context);
			chainMap.put(batchIndex, commands);
		}

		return batchContext;
	}
}
