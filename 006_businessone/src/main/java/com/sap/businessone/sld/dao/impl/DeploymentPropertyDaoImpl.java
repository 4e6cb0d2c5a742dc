/*
 * Guards writes of deployment properties. merge runs validityCheck before delegating to the
 * generic DAO. validityCheck looks up the matching definition among the extension's properties and
 * throws ODataServiceException with a numeric code when a rule fails. getDeploymentProperty is a
 * read-only query that joins deployment properties to a company's extension assignment.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.PropertyValueHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Properties of extension deployments. Values are checked against the definition the extension
 * gives on its "Deployment" layer, as AssignmentPropertyDaoImpl does for the assignment layer.
 */
@Repository("DeploymentPropertyDAO")
public class DeploymentPropertyDaoImpl extends GenericDAOImpl<DeploymentProperty> {

	/**
	 * An update must respect the configurable flag of the extension's definition.
	 */
	@Override
	public DeploymentProperty merge(DeploymentProperty instance) {
		// The check runs first, so a rejected value never reaches super.merge. With
		// checkIsConfigurable true, a non-configurable definition rejects every update, even one
		// to an empty value.
		validityCheck(instance, true);
		return super.merge(instance);
	}

	/**
	 * The definition is the extension's first deployment-layer property with the same name. A
	 * non-configurable definition blocks only updates. An empty value is always accepted, and a
	 * property with no definition accepts any value.
	 */
	public void validityCheck(DeploymentProperty prop, boolean checkIsConfigurable) {
		ExtensionProperty originalProp = null;
		// Walks from the deployment to its extension and then to its property list. A null list
		// means there is no definition, so only the empty-value rule applies.
		List<ExtensionProperty> extProps = prop.getDeployment().getExtension().getProperties();
		if (extProps != null) {
			for (ExtensionProperty extProp : extProps) {
				// Only deployment-layer definitions count, and the loop stops at the first name
				// match, so any later definition with the same name is ignored.
				if (extProp.isDeploymentProperty() && extProp.getName().equals(prop.getName())) {
					originalProp = extProp;
					break;
				}
			}
		}

		// Raised before the value is examined, so an update of a non-configurable property fails
		// whatever value it carries.
		if (originalProp != null && checkIsConfigurable && !originalProp.getConfigurable()) {
			throw new ODataServiceException(9044);
		}

		// Null or empty values skip the valid-values test. For example, "" passes even when the
		// list allows only "A" and "B".
		if (StringUtils.isEmpty(prop.getValue())) {
			return;
		}

		// PropertyValueHelper decides whether the value is allowed from the definition's
		// ValidValuesInfo text. A value it rejects raises 9043.
		if (originalProp != null
				&& !PropertyValueHelper.isInValidValueList(prop.getValue(), originalProp.getValidValuesInfo())) {
			throw new ODataServiceException(9043);
		}
	}

	/**
	 * The deployment property of the extension's deployment that is assigned to the tenant's
	 * company database. Returns the first match, or null when there is none.
	 */
	public DeploymentProperty getDeploymentProperty(int extensionId, String tenantName, String propName) {
		// Joins each deployment property to the assignment whose deployment it belongs to,
		// filtered by property name, the company database's companyName and the extension id.
		List<DeploymentProperty> result = em.createQuery(
				"select dp from DeploymentProperty dp, ExtensionAssignment ea where dp.name=:name"
						+ " and ea.companyDatabase.companyName=:companyName"
						+ " and ea.extensionDeployment.extension.id=:extensionId and dp.deployment=ea.extensionDeployment",
				DeploymentProperty.class).setParameter("name", propName).setParameter("companyName", tenantName)
				.setParameter("extensionId", extensionId).getResultList();
		// The query sets no order, so when there are several matches, the database decides which
		// one comes first.
		if (result.size() > 0) {
			return result.get(0);
		}
		return null;
	}
}
