/*
 * Kinds of events that handlers subscribe to and that select message converters.
 * EventDispatchService creates a handler list for every constant. Consumers whose EventConsumer
 * names no types receive all of them, including any constant added later.
 */
package com.sap.businessone.sld.event;

public enum EventType {

	Perf_Method_Invocation,
	
	DBInst_Creation,
	DBInst_Update,
	DBInst_Deletion,
	
	CommonDB_Creation,
	CommonDB_Update,
	CommonDB_Deletion,

	SUnit_Creation,
	SUnit_Update,
	SUnit_Deletion,
	
	ServiceProvider_Creation,
	ServiceProvider_Update,
	ServiceProvider_Deletion,

	Tenant_Creation,
	Tenant_Update,
	Tenant_Deletion,
	
	CompanyDB_Credential_Creation,
	CompanyDB_Credential_Update,
	CompanyDB_Credential_Deletion,
	
	Reseller_Creation,
	Reseller_Update,
	Reseller_Deletion,
	
	Customer_Creation,
	Customer_Update,
	Customer_Deletion,
	
	DomainUserBinding_Creation,
	DomainUserBinding_Update,
	DomainUserBinding_Deletion,
	
	B1UserBinding_Creation,
	B1UserBinding_Update,
	B1UserBinding_Deletion,
	
	Storage_Creation,
	Storage_Deletion,
	
	TrialRequest_Creation, 
	TrialRequest_Deletion, 
	TrialRequest_Update,
	
	External_URL_Setup


}
