/*
 * Declares how an extension's assignment to a company is validated, created with its parameter
 * properties, and removed.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParamProperty;
import com.sap.businessone.sld.model.ExtensionAssignment;

import java.util.List;

public interface ExtensionAssignmentProvider {
	void validateAssignment(Integer extensionId, Integer companyId);
	
	ExtensionAssignment createAssignment(ExtensionAssignment assignment, 
			List<ExtensionAssignmentParamProperty> assignParamProperties);
	
	void unassign(ExtensionAssignment assignment);
}
