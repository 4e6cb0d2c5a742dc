/*
 * Persists, updates and deletes common database records in the SLD database, keeping the SLD's
 * extension registry in line with the extensions stored inside each common database. Persist and
 * merge both validate first, which can rewrite the name for HANA servers and read a missing
 * version from the physical database. After an insert, the common database's ExtensionInfo rows
 * are read through a separate entity manager with its own transaction. Any negative ids are
 * renumbered, and matching SAP or built-in extensions are created or refreshed in the SLD. Delete
 * refuses referenced databases, clears installations, drops shared SAP extensions when no other
 * common database has the same version, and can drop the physical database.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.dboperation.CommonDBOperationHelper;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.ExtensionInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.businesslogic.ExtensionQueryUtil;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionHelper;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CommonDBDAO")
public final class CommonDBDaoImpl extends GenericDAOImpl<CommonDB> {
private final static Logger logger = LoggerFactory.getLogger(CommonDBDaoImpl.class);
	/**
	 * Optional injection: the field may be null outside a web request, so delete checks it before
	 * reading the DeleteDB parameter.
	 */
	@Autowired(required = false)
	private HttpServletRequest request;
	@Autowired
	private CommonDBOperationHelper commonHelper;
	@Autowired
	private DBMgrService dbMgr;
	@Autowired
	private MessageService msgService;
	@Autowired
	private DBServerInstanceDaoImpl dbInstanceDao;

	public CommonDBDaoImpl() {
	}

	@Override
	public void persist(CommonDB obj)
	{
		if (null == obj.getCreationDate())
		{
			obj.setCreationDate(new Date());
		}

		// Validation must run before the insert because it can rename the record and fill in the
		// version that registerExtensionDeployments reads.
		vaildate(obj);

		super.persist(obj);
		// Flushing writes the insert immediately, so database errors surface before the extension
		// sync opens a second entity manager.
		getEntityManager().flush();
		// Synchronize extensions into SLD database
		registerExtensionDeployments(obj);
	}
	
	@Override
	public CommonDB merge(CommonDB obj) {
		// The same validation applies on update, so a HANA server's record is renamed to SBOCOMMON
		// here too.
		vaildate(obj);
		//Version of COMMONDB can not be changed;
		return super.merge(obj);
	}
	
	/**
	 * Check if this Common database has been referenced by  any active SUnit,
	 * Cannot delete it unless the deleting of SUnit is done.
	 * @param obj
	 */
	private void checkReference(CommonDB obj) {
		// Any SUnit pointing at this common database blocks deletion with error 505.
		long count = em.createQuery("SELECT count(t) from SUnit t where t.commonDB=:commonDB", Long.class)
				.setParameter("commonDB", obj).getSingleResult();
		if (count > 0) {
			throw new ODataServiceException(505);
		}

	}
	
	@Override
	public void delete(CommonDB obj) {
		
		// We have validation to ensure consolidation is removed before the database it self.
		checkReference(obj);

		// The extensions to drop are computed before the delete. The list is empty when another
		// common database has the same version, so shared SAP extension rows survive.
		List<Extension> deployedExtensions = findExtensionsToBeRemoved(obj);

		// Installations are bulk-deleted per deployment before the common database row is removed.
		removeExtensionInstallations(obj.getExtensionDeployments());

		super.delete(obj);
		// The flush issues the common database delete before the Extension entities are removed.
		em.flush();

		deployedExtensions.forEach(em::remove);

		// Optionally drop the physical database when requested
		if (request != null && "true".equalsIgnoreCase(request.getParameter("DeleteDB"))
				&& !dbMgr.deleteDatabase(obj.getDbSvrInstance(), obj.getName())) {
			// A failed physical drop only logs and posts a warning message; the record deletion
			// still stands.
			logger.warn("Delete database " + obj.getName() + " on " + obj.getDbSvrInstance().getName() + " failed");
			msgService.warn(MessageCategory.SYSTEM, "Delete database " + obj.getName() + " on " + obj.getDbSvrInstance().getName() + " failed");
		}
	}
	
	private void removeExtensionInstallations(List<ExtensionDeployment> deployments) {
		if (deployments == null) {
			return;
		}
		for (ExtensionDeployment deployment : deployments) {
			em.createQuery("delete from ExtensionInstallation ei where ei.extensionDeployment = :deployment")
					.setParameter("deployment", deployment)
					.executeUpdate();
		}
	}

	private List<Extension> findExtensionsToBeRemoved(CommonDB commonDatabase) {
		String version = commonDatabase.getVersion();
		Integer id = commonDatabase.getId();
		// Other common databases with the same version, excluding this one by id.
		List<CommonDB> commonDbList = em.createQuery(
				"select c from CommonDB c where c.version = :Version and c.id <> :ID", CommonDB.class).setParameter("Version", version)
				.setParameter("ID", id).getResultList();
		
		if (!commonDbList.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		// Only SAP's SBOScript and XLReporter extensions at this exact version are candidates for
		// removal.
		List<Extension> extList = em.createQuery(
				"select e from Extension e where (e.name =:Name1 or e.name =:Name2) and e.vendor =:Vendor and e.version =:Version",
				Extension.class)
				.setParameter("Name1", "SBOScript")
				.setParameter("Name2", "XLReporter")
				.setParameter("Vendor", "SAP")
				.setParameter("Version", version)
				.getResultList();
		return new ArrayList<>(extList);
	}
	
	private void registerExtensionDeployments(CommonDB commonDatabase) {
		EntityManager em = getEntityManager();
		String version = commonDatabase.getVersion();
		// For example, "9.3.1" becomes "931", so built-in extension versions are matched by
		// substring below.
		String versionWithoutDots = version.replace(".", "");

		// Create a new EM for common db since need to update ExtInfo.
		EntityManager commEM = SBOEntityManagerFactory.createEntityManager(
				SBOEntityProfile.CommonEntityProfile, commonDatabase.getDbSvrInstance(), commonDatabase.getName());
		try {
			// Get information of installed extensions stored with common db
			TypedQuery<ExtensionInfo> query = commEM.createQuery("select new " //
					+ "com.sap.businessone.extension.entity.ExtensionInfo" //
					+ "(e.id, e.namespace, e.name, e.vendor, e.version, e.selfUpgrd, e.autoAssign, e.executablefile, "
					+ "e.checksum, e.contactInformation, e.agroup, e.addPlat)" //
					+ " from ExtensionInfo e", ExtensionInfo.class);
			List<ExtensionInfo> list = query.getResultList();
			// Zero means no id has been fetched yet in this pass.
			int nextId = 0;
			// Extensions with a negative AddOnId get a new unique id assigned
			commEM.getTransaction().begin(); //for persist
			for (ExtensionInfo extInfo : list) {
				if (extInfo.getId() < 0) {
					// The first negative id fetches max+1 from the database, and later ones
					// increment locally. With a max of 7 and two negative entries, they get 8 and
					// 9.
					nextId = (nextId <= 0) ? getNextId(commEM) : nextId + 1;
					
					// Rewrites the SARI row's AddOnId, matching on the old id plus namespace and
					// name, inside the common database transaction.
					commEM.createNativeQuery(
							"update SARI set \"AddOnId\" = ?1 where \"AddOnId\" = ?2 and \"NameSpace\" = ?3 and \"AName\" = ?4") //
							.setParameter(1, nextId) //
							.setParameter(2, extInfo.getId()) //
							.setParameter(3, extInfo.getNamespace()) //
							.setParameter(4, extInfo.getName()) //
							.executeUpdate();
				}
				Extension extension = null;
				
				// Extensions that are neither SAP nor built-in are skipped apart from the id
				// renumbering.
				if (ExtensionManager.isSapExtension(extInfo.getName(), extInfo.getVendor(), version)
						|| ExtensionManager.isBuiltInExtension(extInfo.getName(), extInfo.getVendor())) {
					extension = ExtensionQueryUtil.getExtension(extInfo.getVendor(), extInfo.getName(), version);

					if (ExtensionManager.isBuiltInExtension(extInfo.getName(), extInfo.getVendor())) {
						// Built-in extensions are only registered when their version
						// matches the common database version.
						
						if(extension==null) {
							
							// A built-in extension is created only when its stored version is a
							// substring of the dotless common version; for example, "93" matches
							// "931".
							if (extInfo.getVersion() != null && versionWithoutDots.contains(extInfo.getVersion())) {
								// create built-in extension
								extension = new Extension(extInfo.getName(), extInfo.getNamespace(), version, extInfo.getVendor(),
										ExtensionType.ADD_ON.getName(), true, extInfo.isSelfUpgrade(), extInfo.isAutoAssign(),
										extInfo.getExecutablefile(), extInfo.getChecksum(), extInfo.getContactInformation(),
										extInfo.getAgroup(), extInfo.getAddPlat());
								extension.setType(ExtensionType.ADD_ON.getName());
								//set path as a empty.
								extension.setPath("");
								// The new extension goes through the SLD entity manager, not
								// commEM, so it is outside the common database transaction.
								em.persist(extension);
							}
						}
						else {
							// Because the checks are chained with else-if, at most one of
							// signature, contact information or group is updated per call.
							boolean changed = false;
							// check for verifying if AddOn is corrupted
							if (!StringUtils.equals(extension.getSignature(), extInfo.getChecksum())) {
								extension.setSignature(extInfo.getChecksum());
								changed = true;
								// check for differences in contact information
							} else if (!StringUtils.equals(extension.getContactInformation(),extInfo.getContactInformation())) {
								extension.setContactInformation(extInfo.getContactInformation());
								changed = true;
							}
							else if (!StringUtils.equals(extension.getGroup(), extInfo.getAgroup())) {
								extension.setGroup(extInfo.getAgroup());
								changed = true;
							}
							if(changed)
							{
								em.merge(extension);
							}
							
						}
					}
				}

			} //for each extension in common
			// Commits the AddOnId updates made in the common database.
			commEM.getTransaction().commit();	
		} 
		catch (Exception e) {
			// On any failure, pending AddOnId updates are rolled back and the error is rethrown
			// unchecked, so persist fails after its flush.
			if (commEM.getTransaction().isActive()) {
				commEM.getTransaction().rollback();
			}
			logger.error(LogUtils.getCurMethod() + "Error while updating common database", e);
			throw new RuntimeException(e);
		}
		finally {
			// The dedicated entity manager is closed on every path.
			commEM.close();
		}
	}

	private int getNextId(EntityManager em) {
		TypedQuery<Integer> idQuery = em.createQuery("select max(e.id) from ExtensionInfo e", Integer.class);
		Integer maxId = idQuery.getSingleResult();
		int max = maxId == null ? 0 : maxId;
		// A null max yields 1, a negative max yields 1, and otherwise the result is max+1; for
		// example, -3 gives 1 and 12 gives 13.
		return max < 0 ? 1 : max + 1;
	}
	private void vaildate(CommonDB commonDB)
	{
		if (commonDB.getDbSvrInstance() == null)
		{
			throw new ODataServiceException(7004);
		}
		// On HANA the name is forced to SBOCOMMON regardless of the value supplied.
		if (DBMServerType.HANA.getServerType().equalsIgnoreCase(commonDB.getDbSvrInstance().getServerType()))
		{
			commonDB.setName("SBOCOMMON");
		}
		// The physical database must already exist; error 7001 carries the server name.
		if (!dbInstanceDao.checkDatabaseExist(commonDB.getDbSvrInstance(), commonDB.getName()))
		{
			logger.error("Cannot find database: " + commonDB.getName());
			throw new ODataServiceException(7001, commonDB.getDbSvrInstance().getName());
		}

		if (commonDB.getVersion() == null) {
			// A server still creating its common database cannot register one without a version.
			if ("CreatingCommonDB".equals(commonDB.getDbSvrInstance().getLifeCycleStatus())) {
				throw new ODataServiceException(7005);
			} else {
				String version = commonHelper.retrieveCommonDBVersion(commonDB);
				// Versions that VersionHelper ranks below 882.064.03 are rejected with 7003.
				if (VersionHelper.compare(version, "882.064.03") < 0) {
					throw new ODataServiceException(7003);
				}
				commonDB.setVersion(version);
			}
		}
	}
	
}
