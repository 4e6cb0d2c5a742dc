/*
 * Turns the result of a link request into an OData links body: a list of entities becomes a
 * collection of links, one entity becomes a single link, and no result becomes an empty reply.
 * Each entity is reduced to its id and joined to the request's base URI. The writer for the link
 * type and the client's requested format then serializes it into a 200 response that carries the
 * version-1 DataServiceVersion header. Subclasses only supply how the request is processed.
 */
package com.sap.odataframework.core.producer.support.links;

import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.format.SingleLink;
import com.sap.businessone.odata4j.format.SingleLinks;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.EntitiesResponse;
import com.sap.businessone.odata4j.producer.EntityIdResponse;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.odataframework.core.producer.support.AbstractProducer;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.exception.SystemException;

import java.io.StringWriter;

import org.core4j.Enumerable;
import org.springframework.http.ResponseEntity;

public abstract class AbstractLinksProducer extends AbstractProducer{

	@Override
    public ResponseEntity writeResponse(ODataRequest req, BaseResponse resp) {
        if (resp == null) {
            return Response.noContent().header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
        } else if (resp instanceof EntitiesResponse) {
            return writeEntitiesResponse(req, (EntitiesResponse) resp);
        } else if (resp instanceof EntityResponse) {
            return writeEntityResponse(req, (EntityResponse) resp);
        } else {
            throw new SystemException("P132S364", new Object[]{resp});
        }
	}

    protected ResponseEntity writeEntitiesResponse(ODataRequest req, EntitiesResponse resp) {
    	// Entities are reduced to ids first, so each link is built only from the service root URI
    	// and the entity id.
    	EntityIdResponse response = Responses.multipleIds(resp.getEntities());

    	String serviceRootUri = req.getParameters().getUriInfo().getBaseUri().toString();
        SingleLinks links = SingleLinks.create(serviceRootUri, response.getEntities());
        
        return getResponse(req, links);
    }

    protected ResponseEntity writeEntityResponse(ODataRequest req, EntityResponse resp) {
    	EntityIdResponse response = Responses.singleId(resp.getEntity());

    	String serviceRootUri = req.getParameters().getUriInfo().getBaseUri().toString();
    	// If no id comes back, the method raises SystemException instead of writing a link.
    	OEntityId entityId = Enumerable.create(response.getEntities()).firstOrNull();

    	if (entityId == null) {
    		throw new SystemException("P132S366");
    	}

        SingleLink link = SingleLinks.create(serviceRootUri, entityId);
        
        return getResponse(req, link);
    }

    private ResponseEntity getResponse(ODataRequest req, Object formatType) {
        StringWriter sw = new StringWriter();
        // The writer is picked by the runtime class of formatType (SingleLinks or SingleLink)
        // together with the Accept types, format and callback parameters; the raw cast is needed
        // because a FormatWriter<?> cannot accept an Object argument.
        FormatWriter<?> fw = FormatWriterFactory.getFormatWriter(
        			formatType.getClass(),
                    req.getHeader().getAcceptableMediaTypes(),
                    req.getParameters().getFormat(),
                    req.getParameters().getCallback());
        ((FormatWriter) fw).write(req.getParameters().getUriInfo(), sw, formatType);

        return Response.ok(sw.toString(), fw.getContentType()).header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
    }
}
