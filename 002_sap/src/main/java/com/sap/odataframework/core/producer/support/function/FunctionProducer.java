/*
 * Producer for plain functions. It differs from the action producer only in its resolver, a
 * FunctionCommandContextResolver, still built over a FunctionContextBuilder and passed with the
 * request to the inherited processing. Response writing comes from AbstractFunctionProducer.
 */
package com.sap.odataframework.core.producer.support.function;

import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.FunctionContextBuilder;
import com.sap.odataframework.core.command.context.resolver.FunctionCommandContextResolver;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

public class FunctionProducer extends AbstractFunctionProducer {
    
    /**
     * Assigned once in the constructor and shared by processing and the getter.
     */
    private final CommandContextResolver resolver;
    
    public FunctionProducer() {
        resolver = new FunctionCommandContextResolver(new FunctionContextBuilder());
    }
    
    @Override
    public ResponseEntity processing(ODataRequest request) {
        return super.processing(request, resolver);
    }
    
    @Override
    public CommandContextResolver getCommandContextResolver() throws IllegalStateException {
        return resolver;
    }
}
