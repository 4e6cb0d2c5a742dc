/*
 * Handles entity creation. processing hands the request to the inherited pipeline with an entity
 * context resolver. writeResponse then serialises the created entity in a format chosen from the
 * Accept header and answers 201, with a Location header naming the new entity.
 */
package com.sap.odataframework.core.producer.support.entity;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.internal.InternalUtil;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.builder.EntityContextBuilder;
import com.sap.odataframework.core.command.context.resolver.EntityCommandContextResolver;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.io.StringWriter;
import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class CreateEntityProducer extends AbstractEntityProducer {
    
    /**
     * Built once per producer, so processing and getCommandContextResolver work with the same
     * resolver object.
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
        // A null response yields null rather than an HTTP response.
        if (resp == null) { return null; }
        
        try {
            //write
            StringWriter sw = new StringWriter();
            // Format and callback are passed as null, so only the Accept header picks the writer
            // here; a format or callback query option is not used, unlike in the get producer.
            FormatWriter<EntityResponse> writer = FormatWriterFactory.getFormatWriter(EntityResponse.class, req.getHeader().getAcceptableMediaTypes(),
                    null, null);
            writer.write(req.getParameters().getUriInfo(), sw, resp);
            
            //location
            String relid = InternalUtil.getEntityRelId(resp.getEntity());
            // The base URI text and the entity's relative id are joined as they are, with no
            // separator added between them.
            String entryId = req.getParameters().getUriInfo().getBaseUri().toString() + relid;
            
            String responseEntity = sw.toString();
            // ok() sets 200 first, and status(CREATED) then replaces it with 201; the writer's
            // content type becomes the response Content-Type.
            return Response.ok(responseEntity, writer.getContentType()).status(HttpStatus.CREATED).location(URI.create(entryId))
                    .header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
        } catch (Exception e) {
            // Records the failing request in WebContext, then rethrows the same exception
            // unchanged.
            WebContext.setODataRequest(req);
            throw e;
        }
    }
}
