/*
 * Declares the operations on extension assignments: checking a deployment and company database
 * pair, creating an assignment with parameter properties, and removing one.
 */
package com.sap.businessone.ext.businesslogic;

import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParamProperty;
import com.sap.businessone.sld.model.ExtensionAssignment;

import java.util.List;

public interface ExtensionAssignmentProvider {
	
	void validateAssignment(Integer extensionDeploymentId, Integer companyDBId);
	
	ExtensionAssignment createAssignment(ExtensionAssignment ea, List<ExtensionAssignmentParamProperty> properties);
	
	void unassign(ExtensionAssignment extAssignment);

}
