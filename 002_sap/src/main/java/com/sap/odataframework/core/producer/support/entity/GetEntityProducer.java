/*
 * Reads a single entity. processing runs the inherited pipeline with an entity context resolver.
 * writeResponse serialises the resulting EntityResponse into the body and answers 200 with the
 * DataServiceVersion header.
 */
package com.sap.odataframework.core.producer.support.entity;

import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.EntityContextBuilder;
import com.sap.odataframework.core.command.context.resolver.EntityCommandContextResolver;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.io.StringWriter;

import org.springframework.http.ResponseEntity;

public class GetEntityProducer extends AbstractEntityProducer {
    
    /**
     * Created once per instance; processing and getCommandContextResolver both use this same
     * object.
     */
    private final CommandContextResolver resolver = new EntityCommandContextResolver(new EntityContextBuilder());
    
    @Override
    public ResponseEntity processing(ODataRequest request) {
        return super.processing(request, resolver);
    }
    
    @Override
    public CommandContextResolver getCommandContextResolver() throws IllegalStateException {
        return resolver;
    }
    
    @Override
    protected ResponseEntity writeResponse(ODataRequest req, EntityResponse resp) {
        // A null response gives null, not an empty HTTP response.
        if (resp == null) { return null; }
        
        StringWriter sw = new StringWriter();
        FormatWriter<EntityResponse> fw;
        // The writer is chosen from the Accept header together with the request's format and
        // callback parameters. Its content type later becomes the response Content-Type.
        fw = FormatWriterFactory.getFormatWriter(EntityResponse.class, req.getHeader().getAcceptableMediaTypes(), req.getParameters().getFormat(),
                req.getParameters().getCallback());
        fw.write(req.getParameters().getUriInfo(), sw, resp);
        
        String entity = sw.toString();
        return Response.ok(entity, fw.getContentType()).header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
    }
}
