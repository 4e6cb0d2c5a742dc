/*
 * Builds the task tree that copies a tenant's extension assignments. A composite root on the
 * tenant, with Continue fail mode, gets a multi-extension deployment child only when the target
 * service unit differs from the original tenant's hosting unit and some selected extension is
 * missing there, then always a CopyExtensionAssignmentsTask leaf. ServiceUnitID is removed from
 * taskProperties before that map is passed to the leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.ExtensionDaoImpl;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CopyExtensionAssignmentOperation;
import com.sap.businessone.sld.utils.VersionUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class CopyExtensionAssignmentsRootTask extends ExecutorTaskProvider {

	/**
	 * Resolved from the web context's bean factory once per provider instance, not per call.
	 */
	private ExtensionDaoImpl extensionDao = WebContext.getBeanFactory()
		.getBean(ExtensionDaoImpl.class);

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task copyExtensionAssignments =
			new TaskEntityBuilder(em, "CopyExtensionAssignment", taskProperties, userId)
				.description("Copy Extension Assignments")
				.taskOperationName(CopyExtensionAssignmentOperation.class.getName())
				.build();
		copyExtensionAssignments.setResourceType("Tenant");
		copyExtensionAssignments.setResourceID(Integer.parseInt(taskProperties.get("TenantID")));
		copyExtensionAssignments.setFailMode("Continue");
		copyExtensionAssignments.setExecuteType("InternalOperationType");
		em.persist(copyExtensionAssignments);
		CompositeExecutorTask ptask =
			new CompositeExecutorTask(copyExtensionAssignments.getId());

		Tenant originalTenant = em.find(Tenant.class,
			Integer.valueOf(Integer.parseInt(taskProperties.get("OriginalTenantID"))));
		// check if tenant is created in a new service unit, other wise no extension deployment
		// needed.
		SUnit su = em.find(SUnit.class,
			Integer.valueOf(Integer.parseInt(taskProperties.remove("ServiceUnitID"))));
		SUnit osu = originalTenant.getHostingUnit();
		// A tenant that stays in the same service unit needs no deployments, so the root holds
		// only the copy task.
		if (!su.getId().equals(osu.getId())) {
			// create extension deployments in a target service unit.
			List<Integer> extensionIDs = new ArrayList<>();
			String extensions = taskProperties.get("NeedAssignExtensions");
			// Comma-separated extension ids. When absent, the list stays empty, no extension
			// qualifies below and nothing is deployed; an entry with spaces or non-digits makes
			// Integer.valueOf throw.
			if (extensions != null) {
				String[] ids = extensions.split(",");
				for (String id : ids) {
					extensionIDs.add(Integer.valueOf(id));
				}
			}

			List<Extension> currDeployedExts = extensionDao.getDeployedExtensionList(su
				.getCommonDB());

			List<ExtensionAssignment> assignments =
				extensionDao.getExtensionAssignments(originalTenant);
			List<Extension> deployedExts = new ArrayList<>();
			for (ExtensionAssignment assign : assignments) {
				deployedExts.add(assign.getExtensionDeployment().getExtension());
			}

			// check to see which extensions need to be deployed
			List<Extension> needDeployedExts = new ArrayList<Extension>();
			// Candidates are the original tenant's assigned extensions, kept only if listed in
			// NeedAssignExtensions, e.g. assignments for extensions 3 and 5 with the list "3"
			// leave only 3.
			for (Extension ext : deployedExts) {
				if (!extensionIDs.contains(ext.getId())) {
					continue;
				}

				boolean needDeoploy = true;
				// A built-in counts as present when any built-in in the target common database has
				// the same name; versions are not compared.
				if (ext.isBuiltin()) {
					for (Extension currExt : currDeployedExts) {
						if (currExt.isBuiltin()
							&& currExt.getName().equals(ext.getName())) {
							needDeoploy = false;
							break;
						}
					}
				} else {
					for (Extension currExt : currDeployedExts) {
						if (currExt.isBuiltin()) {
							continue;
						}
						// A non-built-in matches by equal id or by equal name and vendor. An equal
						// version suppresses deployment; a different version also suppresses it
						// unless the type is LIGHT_WEIGHT_MV, where the search continues and, with
						// no other match, the extension is deployed.
						if (currExt.getId() == ext.getId()
							|| (currExt.getName().equals(ext.getName())
							&& currExt.getVendor().equals(ext.getVendor()))) {
							if (VersionUtility.compareVersion(currExt.getVersion(),
								ext.getVersion()) == 0) {
								needDeoploy = false;
								break;
							}
							if (!ExtensionType.LIGHT_WEIGHT_MV.getName().equalsIgnoreCase(
								ext.getType())) {
								needDeoploy = false;
								break;
							}
						}
					}
				}
				if (needDeoploy) {
					needDeployedExts.add(ext);
				}
			}

			if (!needDeployedExts.isEmpty()) {
				ptask.addExecutorTask(MultiExtensionDeploymentTask.create(
					su.getCommonDB().getId(), needDeployedExts, userId));
			}
		}

		ptask.addExecutorTask(ExecutorTask.newInstance(
			CopyExtensionAssignmentsTask.class.getName(), taskProperties, userId));

		return ptask;
	}
}
