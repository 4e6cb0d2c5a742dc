package com.sap.odataframework.core.producer;

import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import org.springframework.http.ResponseEntity;

/**
 * 
 * The main interface regardless of what class should implement this interface, support for entity and service.
 *
 */
public interface ODataProducer {
	
	/**
	 * The odata version headers
	 */
	public static final String DATA_SERVICE_VERSION="DataServiceVersion";  
	
	/**
	 * The odata v1 version define
	 */
	public static final ODataVersion ODATA_VERSION_V1 = ODataVersion.V1; 
	
	/**
	 * The odata v2 version define
	 */
	public static final ODataVersion ODATA_VERSION_V2 = ODataVersion.V2;   
	
	
	/**
	 * Processing needs to be processed command  instance and returned to the client OData Response entity
	 * 
	 * @param oreq OData requests instance of the class
	 * @return  OData Response entity
	 */
	ResponseEntity processing(ODataRequest oreq);
 

}
