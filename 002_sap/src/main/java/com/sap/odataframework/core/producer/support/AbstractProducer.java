/*
 * Base for producers that turn one OData request into an HTTP response. A subclass supplies a
 * resolver and calls the protected processing with it. That method parses the request into a
 * context, resolves the commands for the operation's command type and runs them as one chain. It
 * then hands the response the commands left in the context to the subclass's writeResponse.
 */
package com.sap.odataframework.core.producer.support;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.SimpleCommandChain;
import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.util.List;

import org.springframework.http.ResponseEntity;

public abstract class AbstractProducer implements ODataProducer {

    private Logger log = LoggerFactory.getLogger(AbstractProducer.class);

    public abstract CommandContextResolver getCommandContextResolver() throws IllegalStateException;

    /**
     * processing calls this hook, and it records the request type in WebContext only when the
     * result is a SimpleCommandChain, so an override returning another chain type skips that step.
     */
    public Command createCommandChain(List<Command> commands) {
        return new SimpleCommandChain(commands);
    }

    public abstract ResponseEntity processing(ODataRequest request);

    protected ResponseEntity processing(ODataRequest req, CommandContextResolver resolver) {
        CommandType commandType = req.getOperation().getCommandType();
        // The same context object is given to the chain and read back afterwards, so commands must
        // leave their result in it.
        CommandContext context = resolver.parser(req);
        List<Command> commands = resolver.getCommands(commandType, req);
        Command command = this.createCommandChain(commands);
        try {
            if (command instanceof SimpleCommandChain) {
                WebContext.setRequestType(commandType.getServiceRequestOperation().toString());
            }
            // On any failure the request is stored in WebContext and the throwable is rethrown
            // unchanged, so writeResponse is never reached.
            command.execute(context);
        } catch (Throwable e) {
            // keep the failing request available for error handling
            WebContext.setODataRequest(req);
            throw e;
        }
        // This may be null; AbstractEntitiesProducer turns null into a no-content response.
        BaseResponse response = context.getResponse();
        return writeResponse(req, response);
    }

    public abstract ResponseEntity writeResponse(ODataRequest req, BaseResponse resp);
}
