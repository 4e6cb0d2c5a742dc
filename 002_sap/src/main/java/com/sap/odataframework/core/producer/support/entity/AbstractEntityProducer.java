/*
 * Default response writing for entity producers: the generic writeResponse narrows the response to
 * EntityResponse and hands it to the typed overload.
 */
package com.sap.odataframework.core.producer.support.entity;

import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.odataframework.core.producer.support.AbstractProducer;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

public abstract class AbstractEntityProducer extends AbstractProducer {
    
    @Override
    public ResponseEntity writeResponse(ODataRequest req, BaseResponse resp) {
        // A response that is not an EntityResponse fails here with a ClassCastException.
        return writeResponse(req, (EntityResponse) resp);
    }
    
    /**
     * Producers that don't override this, such as delete, merge and update, answer 200 with only
     * the DataServiceVersion header and no body.
     */
    protected ResponseEntity writeResponse(ODataRequest req, EntityResponse resp) {
        return Response.ok().header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
    }
}
