/*
 * Producer for entity merges. processing passes the request and an entity command context resolver
 * to the inherited pipeline. Because writeResponse is not overridden, a result is answered with
 * 200, the DataServiceVersion header and no body.
 */
package com.sap.odataframework.core.producer.support.entity;

import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.EntityContextBuilder;
import com.sap.odataframework.core.command.context.resolver.EntityCommandContextResolver;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

public class MergeEntityProducer extends AbstractEntityProducer {
    
    private final CommandContextResolver resolver = new EntityCommandContextResolver(new EntityContextBuilder());
    
    @Override
    public ResponseEntity processing(ODataRequest request) {
        return super.processing(request, resolver);
    }
    
    @Override
    public CommandContextResolver getCommandContextResolver() throws IllegalStateException {
        return resolver;
    }
}
