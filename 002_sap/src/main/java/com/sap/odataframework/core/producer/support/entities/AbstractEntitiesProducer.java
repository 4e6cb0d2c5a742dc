/*
 * Supplies writeResponse for entity producers by choosing a serializer from the runtime type of
 * the BaseResponse the commands produced. A null response becomes no content carrying the V1
 * DataServiceVersion. An entity, property or entities response is serialized by a FormatWriter
 * that FormatWriterFactory picks from the request's acceptable media types, format parameter and
 * callback. The whole payload is written into a string, and the writer's content type becomes the
 * response's content type. A value response is sent as UTF-8 plain text. All non-null responses
 * carry the V2 DataServiceVersion.
 */
package com.sap.odataframework.core.producer.support.entities;

import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.EntitiesResponse;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.businessone.odata4j.producer.PropertyResponse;
import com.sap.businessone.odata4j.producer.ValueResponse;
import com.sap.odataframework.core.producer.support.AbstractProducer;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.exception.SystemException;

import java.io.StringWriter;

import org.springframework.http.ResponseEntity;

public abstract class AbstractEntitiesProducer extends AbstractProducer {

    /**
     * The type checks run in this order and the first match wins; a non-null response matching
     * none throws a SystemException that carries the response.
     */
    public ResponseEntity writeResponse(ODataRequest req, BaseResponse resp) {

        if (resp == null) {
            return Response.noContent().header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
        }

        if (resp instanceof EntitiesResponse) {
            return writeEntitiesResponse(req, (EntitiesResponse)resp);
        }

        if (resp instanceof ValueResponse) {
            return writeValueResponse(req, (ValueResponse)resp);
        }

        if (resp instanceof PropertyResponse) {
            return writePropertyResponse(req, (PropertyResponse)resp);
        }

        if (resp instanceof EntityResponse) {
            return writeEntityResponse(req, (EntityResponse)resp);
        }
        throw new SystemException("P132S364", resp);
    }

    private ResponseEntity writeEntityResponse(ODataRequest req, EntityResponse resp) {
        StringWriter sw = new StringWriter();
        // The writer also gets the request's UriInfo; output is buffered in a StringWriter, so the
        // full body exists before the response is built.
        FormatWriter<EntityResponse> fw = FormatWriterFactory.getFormatWriter(EntityResponse.class, req.getHeader().getAcceptableMediaTypes(), req.getParameters().getFormat(), req.getParameters().getCallback());
        fw.write(req.getParameters().getUriInfo(), sw, resp);
        String entity = sw.toString();
        return Response.ok(entity, fw.getContentType())
                .header("DataServiceVersion", ODATA_VERSION_V2.asString).build();
    }

    private ResponseEntity writePropertyResponse(ODataRequest req, PropertyResponse resp) {
        StringWriter sw = new StringWriter();
        FormatWriter<PropertyResponse> fw = FormatWriterFactory.getFormatWriter(PropertyResponse.class,
                req.getHeader().getAcceptableMediaTypes(), req.getParameters().getFormat(), req.getParameters().getCallback());
        fw.write(req.getParameters().getUriInfo(), sw, resp);
        String entity = sw.toString();
        return Response.ok(entity, fw.getContentType())
                .header("DataServiceVersion", ODATA_VERSION_V2.asString).build();
    }

    /**
     * The value is sent as the text of its toString. This method and writeEntitiesResponse are
     * protected so subclasses can replace them, while the entity and property writers are private.
     */
    protected ResponseEntity writeValueResponse(ODataRequest req, ValueResponse resp) {
        return Response.ok(resp.getValue().toString(), "text/plain;charset=utf-8")
                .header("DataServiceVersion", ODATA_VERSION_V2.asString).build();
    }

    /**
     * Same buffering as the single-entity path, but the writer is chosen for EntitiesResponse.
     */
    protected ResponseEntity writeEntitiesResponse(ODataRequest req, EntitiesResponse resp) {
        StringWriter sw = new StringWriter();
        FormatWriter<EntitiesResponse> fw = FormatWriterFactory.getFormatWriter(EntitiesResponse.class, req.getHeader().getAcceptableMediaTypes(), req.getParameters().getFormat(), req.getParameters().getCallback());
        fw.write(req.getParameters().getUriInfo(), sw, resp);

        String entity = sw.toString();
        return Response.ok(entity, fw.getContentType())
                .header("DataServiceVersion", ODATA_VERSION_V2.asString).build();
    }

}
