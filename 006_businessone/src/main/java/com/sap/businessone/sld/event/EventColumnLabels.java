/*
 * Shared string keys for event properties and notification fields. ENTITYSET_NAME matches the key
 * that EventBuilder.setTargetResourceObject writes, and the key text for COMPANY_NAME is "DBName".
 */
package com.sap.businessone.sld.event;

public class EventColumnLabels {


	public final static String ROOT_NAME = "LandscapeNotification";

	public final static String TYPE = "Type";
	public final static String LEVEL = "Level";
	
	public final static String ID = "ID";
	public final static String NAME = "Name";
	public final static String STATUS = "Status";
	public final static String VERSION = "Version";
	
	public final static String SERVICEUNIT_ID = "ServiceUnitID";
	public final static String SERVICEUNIT_NAME = "ServiceUnitName";
	public final static String SERVICEUNIT_VERSION = "ServiceUnitVersion";
	public final static String SERVICEUNIT_STATUS = "ServiceUnitStatus";
	
	public final static String COMPANY_NAME = "DBName";
	public final static String COMPANY_ID = "CompanyID";
	
	public final static String ENTITYSET_NAME = "EntitySetName";
	public final static String ENTITY_NAME = "EntityName";
}
