/*
 * Runs a task that creates an extension assignment linking an extension deployment to a company
 * database. It reads the deployment id, the company database id and optional JSON property
 * overrides from the task's properties. It then builds assignment properties from the extension's
 * assignment-layer properties, merges in the overrides, checks for an existing identical
 * assignment and persists the result in the business-object store. After that commit it notifies
 * the xapp service and marks the task successful, with the new assignment id, in the separate task
 * store.
 */
package com.sap.businessone.ext.taskoperation;

import com.google.gson.reflect.TypeToken;
import com.sap.businessone.ext.service.ExtensionValidationService;
import com.sap.businessone.ext.xapp.XAppServiceImpl;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreateExtensionAssignmentOperation extends TaskOperation {
	private final Logger logger = LoggerFactory
			.getLogger(CreateExtensionAssignmentOperation.class);
	private XAppServiceImpl xappService = new XAppServiceImpl();

	@Override
	public void execute() {
		ExtensionAssignment extensionAssignment = new ExtensionAssignment();
		try {
			// Get task
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			logger.info("Executing: " + task.getTaskType());

			// Get task properties
			List<TaskProperty> taskProperties = task.getTaskProperties();
			// An id stays 0 when the task has no matching property, and the references below are
			// then built for id 0.
			int extDeploymentId = 0;
			int companyDatabaseId = 0;
			List<com.sap.businessone.sld.businessmodel.Property> properties = null;
			// Names are matched ignoring case, unknown names are ignored and a later duplicate
			// overwrites an earlier one. A non-numeric id makes Integer.valueOf throw, which lands
			// in the catch block.
			for (TaskProperty taskProperty : taskProperties) {
				if (taskProperty.getName().equalsIgnoreCase(
						"ExtensionDeploymentId")) {
					extDeploymentId = Integer.valueOf(taskProperty.getValue());
				} else if (taskProperty.getName().equalsIgnoreCase(
						"CompanyDatabaseId")) {
					companyDatabaseId = Integer
							.valueOf(taskProperty.getValue());
				} else if (taskProperty.getName().equalsIgnoreCase(
						"ExtensionProperties")) {
					// The value is a JSON array parsed into Property objects; the anonymous
					// TypeToken gives the parser the generic list type.
					properties = JSONUtils.fromJson(taskProperty.getValue(),
							new TypeToken<List<com.sap.businessone.sld.businessmodel.Property>>() {
							}.getType());
				}
			}

			// Get referenced entities
			ExtensionDeployment extensionDeployment = getBOEntityManager()
					.getReference(ExtensionDeployment.class, extDeploymentId);
			// getReference does not load the rows, so an unknown id may only fail when a field is
			// first read, as with getExtension() below, or at persist time.
			CompanyDB companyDatabase = getBOEntityManager().getReference(
					CompanyDB.class, companyDatabaseId);

			// Bind these entities to extension assignment
			extensionAssignment.setExtensionDeployment(extensionDeployment);
			extensionAssignment.setCompanyDatabase(companyDatabase);

			// Create assignment properties from extension properties
			Extension extension = extensionDeployment.getExtension();
			List<AssignmentProperty> assignmentProperties = new ArrayList<AssignmentProperty>();
			for (ExtensionProperty extProp : extension.getProperties()) {
				// Convert assignment properties from extension properties
				if (!"Assignment".equals(extProp.getLayer())) {
					continue;
				}

				AssignmentProperty ap = new AssignmentProperty();
				ap.setAssignment(extensionAssignment);
				ap.setName(extProp.getName());
				ap.setValue(extProp.getValue());
				ap.setDescription(extProp.getDescription());
				ap.setConfigurable(extProp.getConfigurable());
				ap.setValidValuesInfo(extProp.getValidValuesInfo());
				assignmentProperties.add(ap);
			}
			// Merge the assignment properties from request if any
			if (null != properties) {
				// Each request property overwrites the value of the first assignment property with
				// the same case-sensitive name, keeping its description and flags. For example,
				// extension properties A=1 and B=2 with request A=5 and C=7 give A=5, B=2 and a
				// new C=7 with no description.
				boolean mergeFlag = false;
				for (com.sap.businessone.sld.businessmodel.Property prop : properties) {
					mergeFlag = false;
					String propName = prop.getName();
					for (AssignmentProperty assignmentProperty : assignmentProperties) {
						if (assignmentProperty.getName().equals(propName)) {
							assignmentProperty.setValue(prop.getValue());
							mergeFlag = true;
							break;
						}
					}
					// A property added here is visible to later request entries, so a name
					// repeated in the request updates the property created for its first
					// occurrence.
					if (!mergeFlag) {
						// no property matches, create new Assignment Property
						AssignmentProperty ap = new AssignmentProperty();
						ap.setAssignment(extensionAssignment);
						ap.setName(propName);
						ap.setValue(prop.getValue());
						assignmentProperties.add(ap);
					}
				}
			}
			extensionAssignment.setProperties(assignmentProperties);

			// Validate the extension assignment
			ExtensionValidationService
					.validateExtensionAssignment(extensionAssignment);

			// Persist extension assignment
			beginBOTransaction();
			getBOEntityManager().persist(extensionAssignment);
			getBOEntityManager().flush();
			commitBOTransaction();

			// Trigger the xapp's assignment notification
			xappService.onExtensionAssigned(extension, companyDatabase, this);

			// The notification runs after the assignment commit and before the task update. If it
			// throws, the assignment stays persisted while the catch block marks the task failed.
			beginTaskTransaction();
			// Update task
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			task.setResourceType(ExtensionAssignment.class.getSimpleName());
			task.setResourceID(extensionAssignment.getId());
			getTaskEntityManager().merge(task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
					task.getDescription(), null, null);
		} catch (Exception e) {
			// The failure path reloads the task by id because the try-block variable is out of
			// scope here.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			// logError is given the task inside a task transaction and returns the message logged
			// with the error event.
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
		}
	}

}
