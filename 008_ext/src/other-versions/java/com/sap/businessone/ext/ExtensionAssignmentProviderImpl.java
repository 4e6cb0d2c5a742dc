/*
 * Builds and saves an extension assignment. createAssignment copies the extension's properties
 * whose layer is "Assignment" as defaults, lays the caller's name/value pairs over them, attaches
 * the result to the assignment and persists it through the current JPA session's entity manager.
 */
package com.sap.businessone.ext;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.businesslogic.ExtensionAssignmentProvider;
import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParamProperty;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.springframework.stereotype.Component;

@Component
public class ExtensionAssignmentProviderImpl implements
		ExtensionAssignmentProvider {

	public void validateAssignment(Integer extensionId, Integer commonDatabaseId) {
	}

	@Override
	public ExtensionAssignment createAssignment(ExtensionAssignment ea,
			List<ExtensionAssignmentParamProperty> assignmentPropertiesParam) {
		List<AssignmentProperty> assignmentProperties = new ArrayList<AssignmentProperty>();
		// The assignment must already reference a deployment whose extension is set, since its
		// property defaults are read through that chain.
		for (ExtensionProperty extProp : ea.getExtensionDeployment()
				.getExtension().getProperties()) {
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

		// parameter values override defaults; unknown names are added as new properties
		if (null != assignmentPropertiesParam) {
			boolean mergeFlag = false;
			// Example: defaults a=1, b=2 with parameters b=5, c=9 give a=1, b=5, c=9; c has no
			// description, configurable flag or valid-values info.
			for (ExtensionAssignmentParamProperty prop : assignmentPropertiesParam) {
				// Reset for each parameter so one match does not stop later unknown names being
				// added.
				mergeFlag = false;
				String propName = prop.getName();
				// The comparison is case-sensitive, and only the first property with a matching
				// name takes the value.
				for (AssignmentProperty assignmentProperty : assignmentProperties) {
					if (assignmentProperty.getName().equals(propName)) {
						assignmentProperty.setValue(prop.getValue());
						mergeFlag = true;
						break;
					}
				}

				if (!mergeFlag) {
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
		// A transaction the caller already began is joined and left for the caller to commit.
		boolean ownTx = !tx.isActive();
		if (ownTx) {
			tx.begin();
		}
		// Persisting runs in whichever transaction is active, so nothing is written here until its
		// commit.
		em.persist(ea);
		if (ownTx) {
			tx.commit();
		}
		return ea;
	}

	public void unassign(ExtensionAssignment ea) {
	}
	

}
