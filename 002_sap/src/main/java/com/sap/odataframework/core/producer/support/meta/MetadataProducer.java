/*
 * Writes service metadata for an OData request in one of two shapes. When the request names no
 * entity set, or names one but asks for atomsvc through the format parameter or the Accept header,
 * a format writer chosen for EdmDataServices renders the model. Otherwise the model is written as
 * EDMX XML with a fixed UTF-8 XML content type. Every branch returns 200 with the version-1
 * DataServiceVersion header.
 */
package com.sap.odataframework.core.producer.support.meta;

import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.format.FormatType;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.format.xml.EdmxFormatWriter;
import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.io.StringWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class MetadataProducer implements ODataProducer {

	/**
	 * Compared through MediaType.equals, so an Accept entry carrying extra parameters such as a
	 * charset does not count as a match.
	 */
	private static final MediaType APPLICATION_ATOMSVC_XML_MEDIATYPE = MediaType.valueOf("application/atomsvc+xml");

	@Override
	public ResponseEntity processing(ODataRequest req) {
        EdmDataServices edmDataServices = req.getEdmDataServices();
        String callback = req.getParameters().getCallback();
        String format = req.getParameters().getFormat();
        UriInfo uriInfo = req.getParameters().getUriInfo();
        List<MediaType> mediaTypes = req.getHeader().getAcceptableMediaTypes();
        String resourceName = req.getResource().getEntitySetName();
        // StringUtils.isEmpty treats both null and "" as no entity set, so either case takes the
        // negotiated path with the caller's own format.
        if(StringUtils.isEmpty(resourceName)){
	        return getResponse(edmDataServices, uriInfo, mediaTypes, format, callback);
        }

        if ("atomsvc".equals(format) || isAtomSvcRequest(mediaTypes)) {
        	// Passes the ATOM format name in place of the caller's format, so an Accept-only
        	// atomsvc request and format=atomsvc reach the factory the same way.
        	return getResponse(edmDataServices, uriInfo, mediaTypes, FormatType.ATOM.name(), callback);
        } else {
	        StringWriter w = new StringWriter();
	        EdmxFormatWriter.write(edmDataServices, w);

	        return Response.ok(w.toString(), "application/xml;charset=utf-8").header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
        }
	}
	
	private ResponseEntity getResponse(EdmDataServices edmDataServices, UriInfo uriInfo, List<MediaType> mediaTypes, String format, String callback){
		 StringWriter w = new StringWriter();
       FormatWriter<EdmDataServices> fw = FormatWriterFactory.getFormatWriter(EdmDataServices.class,
       		mediaTypes, format, callback);
       fw.write(uriInfo, w, edmDataServices);

       return Response.ok(w.toString(), fw.getContentType()).header("DataServiceVersion", ODATA_VERSION_V1.asString).build();
	}
	
	private boolean isAtomSvcRequest(List<MediaType> mediaTypes) {
		return mediaTypes.contains(APPLICATION_ATOMSVC_XML_MEDIATYPE);
	}

}
