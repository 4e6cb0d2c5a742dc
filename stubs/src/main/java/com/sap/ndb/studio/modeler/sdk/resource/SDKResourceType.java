/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.modeler.sdk.resource;

/** Kinds of modeler resources; the resource type is the file extension in the repository. */
public enum SDKResourceType {
	AttributeView("attributeview"), AnalyticView("analyticview"), CalculationView("calculationview"), Procedures("procedure"), Package("package");

	private final String resourceType;

	SDKResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceType() {
		return resourceType;
	}

	public static SDKResourceType fromResourceType(String resourceType) {
		for (SDKResourceType type : values()) {
			if (type.resourceType.equals(resourceType)) {
				return type;
			}
		}
		return null;
	}
}
