/*
 * Copies a source tenant's extension assignments to a target tenant's company database, mapping
 * each one to a deployment that exists in the target hosting unit's common DB. execute reads the
 * two tenant ids and a comma-separated list of extension ids from task properties, runs
 * executeCopy, then marks the task successful or records the error. executeCopy saves each new
 * assignment and its properties in a BO transaction of its own. For add-ons it also collects
 * assignment and user-preference rows. When the hosting unit's version is old enough, those rows
 * replace the matching company-database tables in one transaction.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.AssignmentInfo;
import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.businesslogic.ExtensionQueryUtil;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;
import com.sap.businessone.sld.utils.VersionUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyExtensionAssignmentOperation extends TaskOperation {
	private final static Logger logger = LoggerFactory
			.getLogger(CopyExtensionAssignmentOperation.class);
	/**
	 * Used only to decrypt bound user names for user-preference rows.
	 */
	private CipherHandler cipher = new CipherHandler();

	@Override
	public void execute() {
		EntityManager em = this.getTaskEntityManager();
		Task task = em.find(Task.class, this.getTaskId());
		task.setStartTime(new Date());
		try {
			Tenant tenant = getTenant(task, "TenantID");
			Tenant originalTenant = getTenant(task, "OriginalTenantID");
			// The list works as a whitelist: with no NeedAssignExtensions property it stays empty,
			// and executeCopy then skips every assignment.
			List<Integer> needAssigns = new ArrayList<Integer>();
			TaskProperty tp = TaskUtil.findTaskProperty(task,
					"NeedAssignExtensions");
			if (tp != null) {
				// For example, "12,15" yields [12, 15]; an entry with spaces or non-digits makes
				// Integer.valueOf throw, which the catch below records as a task failure.
				String[] ids = tp.getValue().split(",");
				for (String id : ids) {
					needAssigns.add(Integer.valueOf(id));
				}
			}
			executeCopy(tenant, originalTenant, needAssigns);
			updateTaskToSuccess(task);

			logger.info("execute CopyExtensionAssignment task successfully.");
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
					task.getDescription(), null, null);
		} catch (Throwable e) {
			// Any failure, including one thrown by executeCopy after some assignments were already
			// committed, is written to the task in a fresh task transaction.
			this.beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			this.commitTaskTransaction();

			logger.error(LogUtils.getCurMethod()
					+ "execute CopyExtensnionAssignment task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
		}
	}

	private void executeCopy(Tenant tenant, Tenant originalTenant,
			List<Integer> needAssigns) {
		EntityManager boem = this.getBOEntityManager();
		SUnit osu = originalTenant.getHostingUnit();
		List<ExtensionAssignment> extAssignList = ExtensionQueryUtil
				.getExtensionAssignmentListByCompanyDB(originalTenant
						.getCompanyDB());
		SUnit su = tenant.getHostingUnit();
		CompanyDB company = tenant.getCompanyDB();
		// Decides whether source deployments can be reused as they are or must be matched against
		// the target unit's deployments.
		boolean sameSU = su.getId().equals(osu.getId());

		List<UserPreferenceInfo> userPreferenceList = new ArrayList<UserPreferenceInfo>();
		List<AssignmentInfo> assignmentInfoList = new ArrayList<AssignmentInfo>();
		Map<String, ExtensionDeployment> sapExtensionMap = new HashMap<String, ExtensionDeployment>();
		Map<Integer, ExtensionDeployment> partnerExtensionMap = new HashMap<Integer, ExtensionDeployment>();
		List<Extension> partnerExtList = new ArrayList<Extension>();
		CommonDB common = su.getCommonDB();
		List<ExtensionDeployment> currExtDeployList = ExtensionQueryUtil
				.getExtensionDeploymentList(common.getId());
		// Each deployment in the target unit's common DB is fetched again through the BO entity
		// manager. Built-in extensions are keyed by name and partner extensions by id; if two
		// built-ins share a name, the later one wins.
		for (ExtensionDeployment taskEmDeployment : currExtDeployList) {
			ExtensionDeployment deployment = boem.find(
					ExtensionDeployment.class, taskEmDeployment.getId());
			Extension extension = deployment.getExtension();
			if (extension.isBuiltin()) {
				sapExtensionMap.put(extension.getName(), deployment);
			} else {
				partnerExtensionMap.put(extension.getId(), deployment);
				partnerExtList.add(extension);
			}
		}
		String sharedFolderPath = SBOSharedFolderUtil.getSharedFolderFullPath(tenant);
		int eventOrder = 0;
		List<Integer> deployeds = new ArrayList<Integer>();
		for (ExtensionAssignment taskEmAssign : extAssignList) {
			ExtensionAssignment assign = boem.find(ExtensionAssignment.class,
					taskEmAssign.getId());
			int newExtID = -1;
			// The assignment's own extension id is taken off the list if present. Otherwise
			// another listed extension with the same name and vendor is taken off and used
			// instead. Example: the source uses extension 7 and the list is [9], where 9 has the
			// same name and vendor, so newExtID becomes 9 and the list empties. With no match, the
			// assignment is skipped.
			if (!needAssigns.remove(Integer.valueOf(assign.getExtensionDeployment()
					.getExtension().getId()))) {
				Extension ext = assign.getExtensionDeployment().getExtension();
				for (Integer i : needAssigns) {
					Extension ext2 = boem.find(Extension.class, i);
					if (ext2.getName().equals(ext.getName())
							&& ext2.getVendor().equals(ext.getVendor())
							&& needAssigns.remove(Integer.valueOf(i))) {
						newExtID = i.intValue();
						// Breaking right after the remove stops the iteration over the list that
						// was just modified.
						break;
					}
				}
				if (newExtID == -1) {
					continue;
				}
			}
			ExtensionDeployment newDeployment = null;
			// On the same unit the source deployment is kept unless a substitute extension was
			// picked. The substitute's deployment comes from the partner map and may be null, in
			// which case the check below skips it.
			if (sameSU) {
				newDeployment = assign.getExtensionDeployment();
				if ((newExtID != -1)
						&& (newExtID != newDeployment.getExtension().getId()))
					newDeployment = partnerExtensionMap.get(Integer
							.valueOf(newExtID));
			} else {
				// On a different unit, a built-in is matched by name. A partner extension is
				// matched by its id, then by the substitute id, then by any deployed partner
				// extension with the same name and vendor. Anything unmatched is skipped.
				Extension extension = assign.getExtensionDeployment()
						.getExtension();

				if (extension.isBuiltin()) {
					if (sapExtensionMap.containsKey(extension.getName())) {
						newDeployment = sapExtensionMap
								.get(extension.getName());
					} else {
						continue;
					}
				} else if (partnerExtensionMap.containsKey(extension.getId())) {
					newDeployment = partnerExtensionMap.get(Integer
							.valueOf(extension.getId()));
				} else if (partnerExtensionMap.containsKey(Integer
						.valueOf(newExtID))) {
					newDeployment = partnerExtensionMap.get(Integer
							.valueOf(newExtID));
				} else {
					boolean foundMap = false;
					for (Extension deployedExt : partnerExtList) {
						if ((deployedExt.getName().equals(extension.getName()))
								&& (deployedExt.getVendor().equals(extension
										.getVendor()))) {
							newDeployment = partnerExtensionMap.get(Integer
									.valueOf(deployedExt.getId()));
							foundMap = true;
							break;
						}
					}

					if (!foundMap)
						continue;
				}
			}
			// deployeds allows at most one new assignment per target deployment, even when several
			// source assignments map to it.
			if ((newDeployment == null)
					|| deployeds.contains(newDeployment.getId())) {
				continue;
			}// filters the same name extension in same SUnit.
			// Each assignment commits on its own, so a later failure leaves the earlier copies in
			// place.
			this.beginBOTransaction();
			ExtensionAssignment newAssign = new ExtensionAssignment();
			newAssign.setCompanyDatabase(company);
			newAssign.setEnabled(assign.getEnabled());
			newAssign.setExtensionDeployment(newDeployment);
			newAssign.setStartupMode(assign.getStartupMode());
			boem.persist(newAssign);
			List<AssignmentProperty> properties = new ArrayList<AssignmentProperty>();
			if (assign.getProperties() != null) {
				for (AssignmentProperty ap : assign.getProperties()) {
					AssignmentProperty newap = new AssignmentProperty();
					newap.setAssignment(newAssign);
					newap.setConfigurable(ap.getConfigurable());
					newap.setDescription(ap.getDescription());
					newap.setName(ap.getName());
					newap.setPropertyType(ap.getPropertyType());
					newap.setValidValuesInfo(ap.getValidValuesInfo());
					newap.setValue(ap.getValue());
					properties.add(newap);
					boem.persist(newap);
				}
			}
			newAssign.setProperties(properties);
			this.commitBOTransaction();
			deployeds.add(newDeployment.getId());

			// Only add-ons feed the company-database rows, numbered 1, 2, 3… in copy order through
			// eventOrder.
			if (ExtensionType.ADD_ON == newDeployment.getExtension()
					.getExtensionType()) {
				eventOrder++;
				AssignmentInfo assignmentInfo = createAssignmentInfo(newAssign,
						eventOrder, sharedFolderPath);
				assignmentInfoList.add(assignmentInfo);
				// The new assignment is reloaded from the database before its user preferences are
				// read.
				boem.refresh(newAssign);
				convertToUserPreferenceInfo(userPreferenceList,
						newAssign.getUserPreferences(),
						newAssign.getExtensionDeployment().getSariId());
			}
		}

		// The rows are written only when the hosting unit's version compares below "882.072.09";
		// otherwise both lists are discarded.
		if (isNeedCompanyDatabaseUpdating(tenant)) {
			updateCompanyDatabase(tenant, assignmentInfoList,
					userPreferenceList);
		}
	}

	private boolean isNeedCompanyDatabaseUpdating(Tenant tenant) {
		String version = tenant.getHostingUnit().getVersion();
		if (VersionUtility.compareVersion(version, "882.072.09") < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes every UserPreferenceInfo and AssignmentInfo row, then inserts the collected ones. If
	 * the commit is not reached, the finally block rolls back, and it closes the entity manager in
	 * every case.
	 */
	private void updateCompanyDatabase(Tenant tenant,
			List<AssignmentInfo> assignmentInfoList,
			List<UserPreferenceInfo> userPreferenceList) {
		EntityManager em = getEm(tenant);
		try {
			em.getTransaction().begin();
			em.createQuery("delete from UserPreferenceInfo a").executeUpdate();
			em.createQuery("delete from AssignmentInfo a").executeUpdate();
			for (AssignmentInfo assignmentInfo : assignmentInfoList) {
				em.persist(assignmentInfo);
			}
			for (UserPreferenceInfo userPreferenceInfo : userPreferenceList) {
				em.persist(userPreferenceInfo);
			}
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	/**
	 * The row id is the deployment's sari id. For example, the shared folder becomes
	 * <sharedFolderPath>/Extension/<vendor>/<name>/<version> joined by FileUtil.combinePath.
	 */
	private AssignmentInfo createAssignmentInfo(
			ExtensionAssignment assignment, int eventOrder,
			String sharedFolderPath) {
		AssignmentInfo assignmentInfo = new AssignmentInfo();
		assignmentInfo.setId(assignment.getExtensionDeployment().getSariId());
		assignmentInfo.setEventOrder(eventOrder);
		assignmentInfo.setStatus(assignment.isEnabled());

		Extension ext = assignment.getExtensionDeployment().getExtension();
		String extensionSharedFolderPath = FileUtil.combinePath(
				sharedFolderPath, "Extension", ext.getVendor(), ext.getName(),
				ext.getVersion());
		assignmentInfo.setSharedFolder(extensionSharedFolderPath);

		assignmentInfo.setStartupMode(assignment.getStartupMode());
		return assignmentInfo;
	}

	/**
	 * A preference with startup mode "Default" adds no row. Each other preference adds one with
	 * the add-on's sari id, the decrypted user name and a one-letter type.
	 */
	private void convertToUserPreferenceInfo(
			List<UserPreferenceInfo> infoList,
			List<ExtensionUserPreference> extUpList, Integer sariId) {
		for (ExtensionUserPreference extUp : extUpList) {
			String startupMode = extUp.getStartupMode();
			if (!"Default".equals(startupMode)) {
				UserPreferenceInfo info = new UserPreferenceInfo();
				info.setAddOnId(sariId);
				info.setUserCode(decrypt(extUp.getUserBinding().getB1UserName()));
				info.setAddOnType(getARI1StartupMode(startupMode));
				infoList.add(info);
			}
		}
	}

	private String getARI1StartupMode(String startupMode) {
		// Takes the first character, so "Manual" gives "M"; a null mode gives "D".
		return startupMode == null ? "D" : startupMode.substring(0, 1);
	}
	
	/**
	 * If decryption fails, the input is logged and returned unchanged, so the row keeps the stored
	 * value.
	 */
	private String decrypt(String ciphertext) {
		String plaintext;
		try {
			plaintext = cipher.decrypt(ciphertext);
		} catch (Exception e) {
			plaintext = ciphertext;
			logger.error(LogUtils.getCurMethod() + "decrypting failed::", e);
		}
		return plaintext;
	}

	/**
	 * Opens a new entity manager on the tenant's company database; updateCompanyDatabase closes
	 * it.
	 */
	private EntityManager getEm(Tenant tenant) {
		CompanyDB companyDB = tenant.getCompanyDB();
		DBServerInstance dbserver = companyDB.getDbSvrInstance();
		dbserver.getName();
		String databaseName = companyDB.getName();
		return SBOEntityManagerFactory.createEntityManager(
				SBOEntityProfile.CompanyEntityProfile,
				companyDB.getDbSvrInstance(), databaseName);
	}

	/**
	 * A missing property makes getValue fail and a non-numeric one makes parseInt throw; both end
	 * in execute's catch block.
	 */
	private Tenant getTenant(Task task, String propertyName) {
		String tenantId = TaskUtil.findTaskProperty(task, propertyName)
				.getValue();
		Integer id = Integer.parseInt(tenantId);
		return getBOEntityManager().find(Tenant.class, id);
	}

	/**
	 * Error code "0", 100% progress and status "Successful" mark completion in one task
	 * transaction.
	 */
	private void updateTaskToSuccess(Task task) {
		this.beginTaskTransaction();
		task.setErrorCode("0");
		task.setEndTime(new Date());
		task.setProgressPercentage(100);
		task.setStatus("Successful");
		this.commitTaskTransaction();
	}
}
