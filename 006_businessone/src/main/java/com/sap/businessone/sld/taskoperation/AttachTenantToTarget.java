/*
 * Moves a tenant from its current hosting service unit to a target unit, and can reverse the move.
 * execute runs under a static lock and reads TenantID, TargetServiceUnitID and an optional
 * NewCompanyDBName from the task. It stores OriginalServiceUnitID and OriginalCompanyDBName as new
 * task properties so that undo can find them later. Inside one BO transaction it repoints the
 * tenant, its group relationships and its company database to the target, moves database logins,
 * and copies the shared folder and tenants storage. Only then does it commit and mark the task
 * Successful. undo reads the stored properties back and restores the hosting unit, the DB name,
 * the DB server and the logins.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.GroupRelationship;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachTenantToTarget extends TaskOperation {

	private static final Logger logger = LoggerFactory
			.getLogger(AttachTenantToTarget.class);

	/**
	 * These beans are fetched from the web context's bean factory when each instance is
	 * constructed.
	 */
	private CompanyDBOperationHelper companyhelper = WebContext
			.getBeanFactory().getBean(CompanyDBOperationHelper.class);

	private DBMgrService dbMgr = WebContext.getBeanFactory()
			.getBean(DBMgrService.class);
	private UserManager userMgr = WebContext.getBeanFactory()
			.getBean(UserManager.class);

	private DBLoginService dbservice = WebContext
			.getBeanFactory().getBean(DBLoginService.class);

	private CompanyDBCredentialDAOImpl companyDBCredentialDAOImpl = WebContext
			.getBeanFactory().getBean(CompanyDBCredentialDAOImpl.class);

	private GrpDAOImpl grpDAOImpl = WebContext.getBeanFactory()
			.getBean(GrpDAOImpl.class);

	/**
	 * The lock is static, so every instance in the JVM shares it, and execute calls run one at a
	 * time even across different tasks.
	 */
	private static final Object LOCK = new Object();

	@SuppressWarnings("restriction")
	@Override
	public void execute() {
		// add the lock to make the task execute one by one
		synchronized (LOCK) {
			logger.info("execute AttachTenantToTarget task.");
			EntityManager em = getTaskEntityManager();
			EntityManager boem = getBOEntityManager();

			Task task = em.find(Task.class, getTaskId());
			task.setStartTime(new Date());

			try {
				TaskProperty tp = TaskUtil.findTaskProperty(task,
						"TenantID");
				if (tp == null) {
					logger.error("No TenantID property");
					throw new ODataServiceException(8120);
				}

				Tenant tenant = boem.find(Tenant.class,
						Integer.parseInt(tp.getValue()));
				if (tenant == null) {
					logger.error("Tenant " + tp.getValue()
							+ " does not exist.");
					throw new ODataServiceException(8121,
							new Object[] { tp.getValue() });
				}
				// The refresh discards cached state, so the hosting unit and company DB read below
				// reflect the database.
				boem.refresh(tenant);

				SUnit orgianlUnit = tenant.getHostingUnit();
				int originalSUID = orgianlUnit.getId();

				// Remember the original service unit for undo
				TaskProperty newtp = new TaskProperty();
				// undo reads OriginalServiceUnitID back to find the unit that the tenant should
				// return to.
				newtp.setId(IdGenerator.getIdGenerator().getNextId(
						TaskProperty.class));
				newtp.setName("OriginalServiceUnitID");
				newtp.setValue(String.valueOf(originalSUID));
				newtp.setTask(task);
				em.persist(newtp);

				tp = TaskUtil.findTaskProperty(task,
						"TargetServiceUnitID");
				if (tp == null) {
					logger.error("No TargetServiceUnitID property");
					throw new ODataServiceException(8123);
				}

				SUnit hostingUnit = boem.find(SUnit.class,
						Integer.parseInt(tp.getValue()));
				if (hostingUnit == null) {
					logger.error("TargetServiceUnit " + tp.getValue()
							+ " does not exist.");
					throw new ODataServiceException(8006,
							new Object[] { tp.getValue() });
				}

				// The company database is moved onto the server instance of the target unit's
				// common DB.
				DBServerInstance targetdbserver = hostingUnit.getCommonDB()
						.getDbSvrInstance();

				// Update metadata
				beginBOTransaction();
				// The hosting unit changes before moveDBServerLogin runs, so the version check
				// inside it sees the target unit's version.
				tenant.setHostingUnit(hostingUnit);
				tenant.setStatus("Online");
				tenant.setLifeCycleStatus("Running");

				boem.merge(tenant);

				// Every parent service-unit group of the tenant's group is repointed to the target
				// unit's group. An empty list leaves all relationships untouched.
				List<GroupRelationship> parents = grpDAOImpl
						.getParentSUGroups(tenant.getGrp().getId());
				if (parents.size() > 0) {
					for (GroupRelationship grRel : parents) {
						grRel.setParentGroup(hostingUnit.getGrp().getId());
						boem.merge(grRel);
					}
				}

				CompanyDB companyDB = tenant.getCompanyDB();
				// A tenant leaving a Staging unit has its database deleted on the source server.
				// From any other unit, the database is only set to multi-user mode.
				if ("Staging".equals(
						orgianlUnit.getPurpose())) {
					dbMgr.deleteDatabase(companyDB.getDbSvrInstance(),	companyDB.getName());
				} else
					dbMgr.setMultiUser(companyDB.getDbSvrInstance(),companyDB.getName());

				// Move DB
				companyDB.setDbSvrInstance(targetdbserver);

				// The old name is captured before any rename, so logins and folders on the source
				// side can still be found under it.
				String originalDBName = companyDB.getName();
				tp = TaskUtil.findTaskProperty(task,
						"NewCompanyDBName");
				// When a new name is requested, the old name is saved as OriginalCompanyDBName for
				// undo. A UNC shared-folder URI (starting with two backslashes) is kept, while a
				// relative URI is replaced by the new DB name.
				if (tp != null) {
					String newDBName = tp.getValue();
					TaskProperty newtp2 = new TaskProperty();
					newtp2.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
					newtp2.setName("OriginalCompanyDBName");
					newtp2.setValue(String.valueOf(originalDBName));
					newtp2.setTask(task);
					em.persist(newtp2);
					companyDB.setName(newDBName);
					B1SharedFolder b1SharedFolder = tenant.getB1SharedFolder();
					String uri = b1SharedFolder.getUri().trim();
					if (!uri.startsWith("\\\\")) {
						b1SharedFolder.setUri(newDBName);
						boem.merge(b1SharedFolder);
					}
				}

				boem.merge(companyDB);
				// This call now targets the destination server and uses the possibly renamed
				// database.
				dbMgr.setMultiUser(companyDB.getDbSvrInstance(),companyDB.getName());
				
				// Move DB Logins
				try {
					moveDBServerLogin(tenant, orgianlUnit, hostingUnit,	originalDBName, boem);
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod()
							+ "moveDBServerLogin failed for company: "
							+ originalDBName + "::", e);
					// The error is rethrown so that the outer catch records the failure and
					// commitBOTransaction below is skipped.
					throw e;
				}

				// Copy failures are logged inside copyTenantFolders and do not stop the commit.
				copyTenantFolders(tenant, orgianlUnit, hostingUnit,	originalDBName, boem, task.getCreatedBy().getId());

				commitBOTransaction();

				// Update the task status
				beginTaskTransaction();
				task.setErrorCode("0");
				task.setEndTime(new Date());
				task.setProgressPercentage(100);
				task.setStatus("Successful");
				commitTaskTransaction();

				logger.info("execute AttachTenantToTarget task successful.");
				EventLogger.logEventDetail(EventLogger.Level.Info,
						getEventId(), task.getDescription(), null, null);

			} catch (Throwable e) {
				// Any Throwable ends here, including the rethrown login error. The failure is
				// written to the task in its own task transaction and is also raised as an error
				// event.
				beginTaskTransaction();
				String message = TaskUtil.logError(e, task);
				commitTaskTransaction();
				logger.error(LogUtils.getCurMethod()
						+ "execute AttachTenantToTarget task failed::", e);

				EventLogger.logEventDetail(EventLogger.Level.Error,
						getEventId(), task.getDescription(), message, null);
			}
		}
	}

	@Override
	public void undo() {
		logger.info("undo AttachTenantToTarget task.");
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();

		Task task = em.find(Task.class, getTaskId());
		// The refresh is needed because execute persisted OriginalServiceUnitID and
		// OriginalCompanyDBName after the task was first loaded.
		em.refresh(task);// Refresh the task, the generated properties are required

		String originalCompanyDBName = null;

		TaskProperty tp = TaskUtil.findTaskProperty(task,"OriginalCompanyDBName");
		 if(tp==null)
			 originalCompanyDBName =null;
		 else originalCompanyDBName =tp.getValue();

		tp = TaskUtil.findTaskProperty(task, "TenantID");
		// If any needed property or entity is missing, undo returns at once and changes nothing.
		if (tp == null){
			return;
		}
		Tenant tenant = boem.find(Tenant.class,	Integer.parseInt(tp.getValue()));
		if (tenant == null) {
			return;
		}
		boem.refresh(tenant);

		tp = TaskUtil.findTaskProperty(task,"OriginalServiceUnitID");
		if (tp == null) {
			return;
		}

		SUnit hostingUnit = boem.find(SUnit.class, Integer.parseInt(tp.getValue()));
		if (hostingUnit == null) {
			return;
		}

		tp = TaskUtil.findTaskProperty(task, "TargetServiceUnitID");
		if (tp == null) {
			return;
		}
		SUnit targethostingUnit = boem.find(SUnit.class, Integer.parseInt(tp.getValue()));
		if (targethostingUnit == null) {
			return;
		}

		// This name is read before the rename below, so it is the name the database has on the
		// target server and is used to drop logins there.
		String originalDBName = tenant.getCompanyDB().getName();

		DBServerInstance dbserver = hostingUnit.getCommonDB()
				.getDbSvrInstance();

		CompanyDB company = tenant.getCompanyDB();

		// Update metadata
		beginBOTransaction();
		tenant.setHostingUnit(hostingUnit);
		tenant.setStatus("Online");
		tenant.setLifeCycleStatus("Running");

		// This value is only set when execute renamed the database. It restores the old name and,
		// for a non-UNC shared folder, the old relative URI.
		if (originalCompanyDBName != null) {
			company.setName(originalCompanyDBName);
			B1SharedFolder b1SharedFolder = tenant.getB1SharedFolder();
			if (!b1SharedFolder.getUri().trim().startsWith("\\\\")) {
				b1SharedFolder.setUri(originalCompanyDBName);
				boem.merge(b1SharedFolder);
			}
		}

		company.setDbSvrInstance(dbserver);

		boem.merge(tenant);
		boem.merge(company);

		try {
			// The arguments are reversed compared with execute, so logins move from the target
			// unit back to the original one. A failure is only logged, and the metadata is still
			// committed.
			moveDBServerLogin(tenant, targethostingUnit, hostingUnit,	originalDBName, boem);
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod()
					+ "moveDBServerLogin failed for company: " + originalDBName
					+ "::", e);
		}

		commitBOTransaction();
	}

	/**
	 * Moves the tenant's database access from the original unit's server to the target unit's
	 * server. With a non-trusted connection and a hosting unit version above "882.073.00", each
	 * stored company credential is removed from the source, and the company gets a login on the
	 * target's common DB. A null trusted flag, or any other case, takes the OS-user path. On that
	 * path every group user must have an OS user binding, or ODataServiceException 4000 aborts the
	 * move. Each user's login is dropped on the source and then added to the company and common
	 * DBs on the target.
	 */
	@SuppressWarnings("restriction")
	private void moveDBServerLogin(Tenant tenant, SUnit original,
			SUnit target, String originalDBName, EntityManager em) {
		CompanyDB companydb = tenant.getCompanyDB();
		DBServerInstance from = original.getCommonDB().getDbSvrInstance();
		DBServerInstance dest = target.getCommonDB().getDbSvrInstance();
		List<User> users = tenant.getGrp().getUsers();
		if (companydb.getIsTrustedConnection() != null
				&& !companydb.getIsTrustedConnection()
				&& VersionHelper.compare(tenant.getHostingUnit().getVersion(),
						"882.073.00") > 0) {
			List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl
					.credentialsOfCompany(companydb, em);
			if (companydb.getIsTrustedConnection() != null
					&& !companydb.getIsTrustedConnection())
				try {
					for (CompanyDBCredential oo : companyDBCredentialList) {
						dbservice.removeDBAccount(originalDBName, from,
								oo.getUsername());

					}
				} catch (Exception e) {
					logger.error(
							LogUtils.getCurMethod()
									+ "removing DB account failed for db name: "
									+ originalDBName + "::", e);
				}
			dbservice.addDBLogin(companydb, dest, target.getCommonDB()
					.getName(), em);
		} else {
			for (User user : users) {
				List<OSUserBinding> osusers = em
						.createQuery(
								"select osuser from OSUserBinding osuser where osuser.user.id=:id",
								OSUserBinding.class).setParameter("id",
										user.getId()).getResultList();
				if (osusers != null && !osusers.isEmpty()) {
					OSUserBinding osuserBind = osusers.get(0);
					try {
						userMgr.removeDBLogin(osuserBind.getOsUser(), from,
								originalDBName);
						boolean needRemoveCommon = true;

						// The common-DB login is kept for operators and for users bound to another
						// company database on the same source server, because they still need it
						// there.
						if (userMgr.isOperator(user.getId(), em))
							needRemoveCommon = false;
						else {
							List<B1UserBinding> b1userbings = user
									.getB1UserBindings();
							if (CollectionUtils.isNotEmpty(b1userbings))
								for (B1UserBinding b1user : b1userbings) {
									// Example: a user bound to companies 7 and 9, both on source
									// server 3, keeps the common login while company 7 moves,
									// because of company 9.
									if (b1user.getCompanydb().getId()
											.intValue() != companydb.getId()
											.intValue()
											&& b1user.getCompanydb()
													.getDbSvrInstance()
													.getId().intValue() == from
													.getId().intValue()) {
										needRemoveCommon = false;
										break;
									}
								}
						}
						if (needRemoveCommon)
							userMgr.removeDBLogin(osuserBind.getOsUser(),
									from, original.getCommonDB().getName());

					} catch (Exception e) {
						logger.error(
								LogUtils.getCurMethod()
										+ "removing original DB login failed for os user: "
										+ osuserBind.getOsUser()
										+ "; db name: " + originalDBName
										+ "::", e);
					}
					// The logins are added even if removal failed, since removal errors are only
					// logged.
					userMgr.addDBLogin(osuserBind.getOsUser(), dest,
							companydb.getName());
					userMgr.addDBLogin(osuserBind.getOsUser(), dest, target
							.getCommonDB().getName());
				} else {
					throw new ODataServiceException(4000);
				}
			}
		}

	}

	/**
	 * Copies the tenant's shared folder and tenants-storage folder from the original unit to the
	 * target unit. For a non-UNC URI with shares S1 and S2, old name A and URI B, the folder S1\A
	 * is copied to S2\B; the copy is skipped when both paths are equal. After the copy, the source
	 * is deleted for Staging units and the company DB is synced to the new path. IOExceptions are
	 * logged as warnings and never rethrown.
	 */
	private void copyTenantFolders(Tenant tenant, SUnit original,
			SUnit target, String originalDBName, EntityManager em, Integer userId) {
		B1SharedFolder b1SharedFolder = tenant.getB1SharedFolder();
		String uri = b1SharedFolder.getUri().trim();
		if (!uri.startsWith("\\\\")) {
			try {
				final String src = original.getSharedFolder().getUri() + "\\" + originalDBName;
				String dest = target.getSharedFolder().getUri() + "\\" + uri;
				if (!src.equals(dest)) {
					FileUtil.copyDirectory(new File(src), new File(dest));
					if ("Staging".equals(
						original.getPurpose())) {
						try {
							FileUtil.deleteFile(new File(src));
						} catch (Exception e) {
							logger.info("delete staging shared folder error" + e);
						}
					}
					companyhelper.syncSBOSharedFolderTo(tenant.getCompanyDB(), dest);
					List<User> lst_usr = tenant.getGrp().getUsers();
					final FolderPermissionManager mgr = new FolderPermissionManager();
					List<PermissionItemPara> items = new ArrayList<PermissionItemPara>();
					mgr.setUserId(userId);
					for (User user : lst_usr) {
						OSUserBinding osUserBinding = null;
						String querySql = "select o from OSUserBinding o where o.user.id = :userid and o.user.deleted=false";
						TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class);
						query.setParameter("userid", user.getId());
						List<OSUserBinding> resultList = query.getResultList();
						if (CollectionUtils.isNotEmpty(resultList)) {
							osUserBinding = resultList.get(0);
						}
						if (osUserBinding == null) {
							continue;
						}
						PermissionItemPara item = new PermissionItemPara(dest, osUserBinding.getOsUser(),
								270467583L,0x0003L, false,"setAccessPermission");
						items.add(item);
					}
					final List<PermissionItemPara> itemsToRun = items;
					if (items.size() > 0) {
						// Permission changes run on a separate thread, so this method returns
						// without waiting for them to finish.
						new Thread() {
							@Override
							public void run() {
								mgr.changePermissions(itemsToRun);
							}
						}.start();
					}
				}
			} catch (IOException e) {
				EventLogger.logEventDetail(EventLogger.Level.Warn,
						getEventId(), "Copy SBO shared folder failed.",
						e.toString(), null);
				logger.error(LogUtils.getCurMethod()
						+ "copying tenant folders failed for folder: " + (uri==null?"":uri) + "::", e);
			}
		}
		
		try {
			TenantsStorage storage1 = original.getTenantsStorage();
			TenantsStorage storage2 = target.getTenantsStorage();

			// A unit without tenants storage only raises a warning event. The shared-folder copy
			// above has already happened by this point.
			if (storage1 == null || storage2 == null) {
				EventLogger.logEventDetail(EventLogger.Level.Warn,
						getEventId(), "Copy Tenants storage Cancelled.",
						"some service unit(s) has no tenants storage", null);
				return;
			}

			String dbName = tenant.getCompanyDB().getName();
			// A copy is needed only when the storages differ or the database was renamed. With the
			// same storage id and an unchanged name, the folder is already in place.
			if (storage1.getId().intValue() != storage2.getId().intValue()
					|| !dbName.equals(originalDBName)) {
				FileUtil.copyDirectory(
						new File(storage1.getUri(), originalDBName), new File(
								storage2.getUri(), dbName));
				if ("Staging".equals(
						original.getPurpose())) {
					try {
						FileUtil.deleteFile(new File(storage1.getUri(),
								originalDBName));
					} catch (Exception e) {
						logger.error(LogUtils.getCurMethod()
								+ "deleting staging tenants storage error, storage: "
								+ storage1.getUri() + "::", e);
					}
				}
			}
		} catch (IOException e) {
			EventLogger.logEventDetail(EventLogger.Level.Warn, getEventId(),
					"Copy Tenants storage failed.", e.toString(), null);
			logger.error(LogUtils.getCurMethod()
					+ "copying tenants storage failed for db: " + originalDBName
					+ "::", e);
		}
	}
}
