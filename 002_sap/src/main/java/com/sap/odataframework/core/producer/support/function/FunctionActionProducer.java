/*
 * Producer for function actions. Its constructor builds a FunctionActionCommandContextResolver
 * over a FunctionContextBuilder, and processing passes that resolver with the request to the
 * inherited pipeline. Responses are written by AbstractFunctionProducer.
 */
package com.sap.odataframework.core.producer.support.function;

import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.FunctionContextBuilder;
import com.sap.odataframework.core.command.context.resolver.FunctionActionCommandContextResolver;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

public class FunctionActionProducer extends AbstractFunctionProducer {
    
    /**
     * Set once in the constructor; getCommandContextResolver returns this same instance.
     */
    private final CommandContextResolver resolver;
    
    public FunctionActionProducer() {
        resolver = new FunctionActionCommandContextResolver(new FunctionContextBuilder());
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
