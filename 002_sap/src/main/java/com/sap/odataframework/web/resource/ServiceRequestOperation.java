/*
 * Kinds of OData operation, from resource and link changes to counts, values and function calls,
 * plus UnKnown.
 */
package com.sap.odataframework.web.resource;

public enum ServiceRequestOperation {
	AddResource, 
	GetResource,
	GetResources,
	UpdateResource, 
	DeleteResource,
	AddLink,
	UpdateLink,
	DeleteLink,
	GetLinks,
	GetCount,
	GetValue,
	InvokeFunction,
	UnKnown
	
	
}
