/*
 * Guards writes of assignment properties against the properties their extension declares, and
 * looks them up by tenant, extension and name. `persist` requires an owning assignment, rejects
 * duplicate names and checks the value. `merge` also refuses changes to non-configurable
 * properties. `delete` refuses properties the extension defines in its "Assignment" layer. Each
 * check throws an `ODataServiceException` with its own code before the superclass write runs.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.PropertyValueHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("AssignmentPropertyDAO")
public class AssignmentPropertyDaoImpl extends GenericDAOImpl<AssignmentProperty> {

	@Override
	public void persist(AssignmentProperty instance) {
		if (instance.getAssignment() == null) {
			throw new ODataServiceException(9051,
					"specify extension assignment for assignment property", instance.getName());
		}
		// Checks run before `super.persist`, so a rejected property is never written.
		checkDuplication(instance);
		// Passes false because a new property may hold a value even when its extension definition
		// is not configurable.
		validityCheck(instance, false);
		super.persist(instance);
	}

	@Override
	public AssignmentProperty merge(AssignmentProperty instance) {
		// Passes true, so editing a property whose extension definition is marked non-configurable
		// fails with 9044.
		validityCheck(instance, true);
		return super.merge(instance);
	}

	@Override
	public void delete(AssignmentProperty instance) {
		checkDeletable(instance);
		super.delete(instance);
	}

	/**
	 * Walks from the property to its assignment, deployment and extension; any extension property
	 * in layer "Assignment" with the same name makes the row undeletable.
	 */
	private void checkDeletable(AssignmentProperty instance) {
		List<ExtensionProperty> properties = instance.getAssignment().getExtensionDeployment().getExtension().getProperties();
		for (ExtensionProperty prop : properties) {
			if ("Assignment".equals(prop.getLayer()) && prop.getName().equals(instance.getName())) {
				throw new ODataServiceException(9062, "Deletion is not allowed");
			}
		}
	}

	/**
	 * Compares by name against the siblings under the same assignment, skipping the row with the
	 * same id so a merge of itself passes. If `prop` has no id yet, no sibling id equals it, so
	 * any sibling with the same name throws 9063.
	 */
	public void checkDuplication(AssignmentProperty prop)
	{
		List<AssignmentProperty> properties = prop.getAssignment().getProperties();
		for (AssignmentProperty property : properties) {
			if (property.getName().equals(prop.getName()) && !property.getId().equals(prop.getId())) {
				throw new ODataServiceException(9063, "Duplication is not allowed");
			}
		}
	}

	/**
	 * Finds the first extension property flagged as an assignment property with a matching name.
	 * Without such a definition any value is accepted. An empty value skips the valid-value check
	 * but still gets the configurable check.
	 */
	public void validityCheck(AssignmentProperty prop, boolean checkIsConfigurable)
	{
		ExtensionProperty originalProp = null;
		List<ExtensionProperty> extProps = prop.getAssignment().getExtensionDeployment().getExtension().getProperties();
		if (extProps != null) {
			for (ExtensionProperty extProp : extProps) {
				if (extProp.isAssignmentProperty() && extProp.getName().equals(prop.getName())) {
					originalProp = extProp;
					break;
				}
			}
		}

		if (originalProp != null && checkIsConfigurable && !originalProp.getConfigurable()) {
				throw new ODataServiceException(9044);
		}

		// The configurable check above runs first, so clearing a non-configurable property on
		// merge is still rejected.
		if (StringUtils.isEmpty(prop.getValue())) {
			return;
		}

		if (originalProp != null) {
			boolean isInvalidValue = !PropertyValueHelper.isInValidValueList(prop.getValue(), originalProp.getValidValuesInfo());
			if (isInvalidValue) {
				throw new ODataServiceException(9043);
			}
		}
	}

	/**
	 * Matches on company name, extension id and property name and returns the first row, or null
	 * when nothing matches.
	 */
	public AssignmentProperty getAssignmentProperty(int extensionId, String tenantName, String propName) {
		List<AssignmentProperty> result;
		TypedQuery<AssignmentProperty> query;
		if (SystemGlobalSetting.isOnDemand()) {
			query = em
					.createQuery(
							"select ap from AssignmentProperty ap where ap.assignment.companyDatabase.companyName=:companyName and ap.assignment.extensionDeployment.extension.id = :extensionId and ap.name=:name",
							AssignmentProperty.class)
					.setParameter("companyName", tenantName).setParameter("extensionId", extensionId)
					.setParameter("name", propName);
		} else {
			query = em.createQuery(
					"select ap from AssignmentProperty ap where ap.assignment.companyDatabase.companyName=:companyName and ap.assignment.extensionDeployment.extension.id = :extensionId and ap.name=:name",
					AssignmentProperty.class).setParameter("companyName", tenantName)
					.setParameter("extensionId", extensionId).setParameter("name", propName);
		}

		result = query.getResultList();
		if (result.size() > 0) {
			return result.get(0);
		}

		return null;
	}
}
