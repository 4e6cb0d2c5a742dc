/*
 * Runs a request through AbstractProducer's processing pipeline with an
 * EntityCommandContextResolver built on an EntityContextBuilder, and serializes the result with
 * AbstractEntitiesProducer.writeResponse.
 */
package com.sap.odataframework.core.producer.support.entities;

import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.EntityContextBuilder;
import com.sap.odataframework.core.command.context.resolver.EntityCommandContextResolver;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

public class GetEntitiesValueProducer extends AbstractEntitiesProducer {

    /**
     * One resolver is created per producer instance and reused for every request;
     * getCommandContextResolver returns this same instance.
     */
    private final CommandContextResolver resolver = new EntityCommandContextResolver(new EntityContextBuilder());

    @Override
    public ResponseEntity processing(ODataRequest request) {
        return super.processing(request, this.resolver);
    }

    @Override
    public CommandContextResolver getCommandContextResolver() throws IllegalStateException {
        return this.resolver;
    }
}
