/*
 * Link producer that passes the inherited processing a resolver built from
 * LinkCommandContextResolver and LinkContextBuilder; its code matches the other link producers
 * here, and writing comes from AbstractLinksProducer.
 */
package com.sap.odataframework.core.producer.support.links;

import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.LinkContextBuilder;
import com.sap.odataframework.core.command.context.resolver.LinkCommandContextResolver;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

public class DeleteLinkProducer extends AbstractLinksProducer {

	/**
	 * Created once per producer instance; processing and getCommandContextResolver always use this
	 * same resolver.
	 */
	private final CommandContextResolver resolver = new LinkCommandContextResolver(
			new LinkContextBuilder());

	@Override
	public ResponseEntity processing(ODataRequest request) {
		return super.processing(request, resolver);
	}

	@Override
	public CommandContextResolver getCommandContextResolver()
			throws IllegalStateException {
		return resolver;
	}

}
