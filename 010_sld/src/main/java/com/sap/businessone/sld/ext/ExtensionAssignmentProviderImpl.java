/*
 * Builds and stores extension assignments: createAssignment copies each Assignment-layer property
 * of the deployed extension onto the new assignment, merges in caller-supplied values and persists
 * the assignment. The validation and unassign methods have empty bodies.
 */
package com.sap.businessone.sld.ext;

import com.sap.businessone.ext.businesslogic.ExtensionAssignmentProvider;
import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParamProperty;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.springframework.stereotype.Component;

@Component
public class ExtensionAssignmentProviderImpl implements ExtensionAssignmentProvider {

	@Override
	public void validateAssignment(Integer extensionId, Integer commonDatabaseId) {
	}

	@Override
	public ExtensionAssignment createAssignment(ExtensionAssignment ea, List<ExtensionAssignmentParamProperty> assignmentPropertiesParam) {
		List<AssignmentProperty> assignmentProperties = new ArrayList<AssignmentProperty>();

		for (ExtensionProperty extProp : ea.getExtensionDeployment().getExtension().getProperties()) {
			// Only properties whose layer is exactly Assignment are copied as defaults; properties
			// of any other layer are skipped.
			if (!"Assignment".equals(extProp.getLayer())) {
				continue;
			}
			AssignmentProperty ap = new AssignmentProperty();

			ap.setAssignment(ea);
			ap.setName(extProp.getName());
			ap.setValue(extProp.getValue());
			ap.setDescription(extProp.getDescription());
			ap.setConfigurable(extProp.getConfigurable());
			ap.setValidValuesInfo(extProp.getValidValuesInfo());

			assignmentProperties.add(ap);
		}

		// Passed-in values override defaults with the same name; unknown names are added
		if (null != assignmentPropertiesParam) {
			boolean mergeFlag = false;
			for (ExtensionAssignmentParamProperty prop : assignmentPropertiesParam) {
				// Reset for each passed-in property; the inner search also sees names appended by
				// earlier iterations, so with defaults A=1, B=2 and params B=5, C=7, C=8 the
				// result is A=1, B=5, C=8.
				mergeFlag = false;
				String propName = prop.getName();
				for (AssignmentProperty assignmentProperty : assignmentProperties) {
					if (assignmentProperty.getName().equals(propName)) {
						assignmentProperty.setValue(prop.getValue());

						mergeFlag = true;
						break;
					}
				}
				if (!mergeFlag) {
					// Added properties get only assignment, name and value; description,
					// configurable flag and valid-values info stay unset.
					AssignmentProperty ap = new AssignmentProperty();
					ap.setAssignment(ea);
					ap.setName(propName);
					ap.setValue(prop.getValue());
					assignmentProperties.add(ap);
				}
			}
		}

		ea.setProperties(assignmentProperties);


		EntityManager em = JPASession.currentEntityManager();

		EntityTransaction tx = em.getTransaction();

		// Joins a transaction the caller already opened and leaves it for the caller to commit.
		boolean ownTx = !tx.isActive();
		if (ownTx) {
			tx.begin();
		}

		em.persist(ea);

		if (ownTx) {
			tx.commit();
		}
		
		// The same instance that was passed in is returned, now holding the merged property list.
		return ea;
	}

	@Override
	public void unassign(ExtensionAssignment ea) {
	}

}
