/*
 * Turns the result of a function call into an HTTP response. writeResponse reads the Accept types,
 * format, callback and URI info from the request, picks a format writer for the concrete response
 * type and renders the result into a StringWriter. It sends that text with 200, the writer's
 * content type and the DataServiceVersion header. Two cases bypass the writers: a null result
 * becomes 204 No Content, and a ValueResponse is sent directly as UTF-8 plain text.
 */
package com.sap.odataframework.core.producer.support.function;

import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.CollectionResponse;
import com.sap.businessone.odata4j.producer.ComplexObjectResponse;
import com.sap.businessone.odata4j.producer.EntitiesResponse;
import com.sap.businessone.odata4j.producer.PropertyResponse;
import com.sap.businessone.odata4j.producer.ValueResponse;
import com.sap.odataframework.core.producer.support.AbstractProducer;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.exception.SystemException;

import java.io.StringWriter;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public abstract class AbstractFunctionProducer extends AbstractProducer {
    
    @Override
    public ResponseEntity writeResponse(ODataRequest req, BaseResponse resp) {
        // No result means 204, with no body and no DataServiceVersion header.
        if (resp == null) { return Response.status(HttpStatus.NO_CONTENT).build(); }
        
        List<MediaType> acceptTypes = req.getHeader().getAcceptableMediaTypes();
        String format = req.getParameters().getFormat();
        String callback = req.getParameters().getCallback();
        UriInfo uriInfo = req.getParameters().getUriInfo();
        
        // Holds whichever typed writer was used, so its content type can still be read after the
        // branches.
        FormatWriter<?> fwBase;
        StringWriter sw = new StringWriter();
        
        if (resp instanceof ComplexObjectResponse) {
            FormatWriter<ComplexObjectResponse> fw;
            fw = FormatWriterFactory.getFormatWriter(ComplexObjectResponse.class, acceptTypes, format, callback);
            fw.write(uriInfo, sw, (ComplexObjectResponse) resp);
            fwBase = fw;
        } else if (resp instanceof CollectionResponse) {
            FormatWriter<CollectionResponse> fw;
            fw = FormatWriterFactory.getFormatWriter(CollectionResponse.class, acceptTypes, format, callback);
            fw.write(uriInfo, sw, (CollectionResponse) resp);
            fwBase = fw;
        } else if (resp instanceof EntitiesResponse) {
            FormatWriter<EntitiesResponse> fw;
            fw = FormatWriterFactory.getFormatWriter(EntitiesResponse.class, acceptTypes, format, callback);
            fw.write(uriInfo, sw, (EntitiesResponse) resp);
            fwBase = fw;
        } else if (resp instanceof PropertyResponse) {
            FormatWriter<PropertyResponse> fw;
            fw = FormatWriterFactory.getFormatWriter(PropertyResponse.class, acceptTypes, format, callback);
            fw.write(uriInfo, sw, (PropertyResponse) resp);
            fwBase = fw;
        } else if (resp instanceof ValueResponse) {
            // The value is taken as a String and sent as it is; no format writer, format parameter
            // or callback is applied to it.
            @SuppressWarnings("unchecked") ValueResponse<String> res = (ValueResponse<String>) resp;
            return Response.ok(res.getValue(), MediaType.TEXT_PLAIN_VALUE + ";charset=utf-8").header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
        } else {
            // Any other response type ends the request with a SystemException that carries the
            // response's class name.
            throw new SystemException("P132S364", new Object[]{ resp.getClass().getName() });
        }
        
        String entity = sw.toString();
        // Reached only from the four writer branches, where sw already holds the serialised body.
        return Response.ok(entity, fwBase.getContentType()).header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
    }
}
