/*
 * In on-demand mode, this DAO for extension assignments mirrors each persist, merge and delete
 * into the assignment tables of the company database, but only for add-on extensions whose common
 * database version compares lower than a fixed threshold. Otherwise it only delegates to the
 * generic DAO. Persist validates the assignment, creates and records the extension shared folder,
 * optionally writes the company row, saves the assignment, and then creates one user preference
 * per B1 user of that company database. Every company-database write opens its own EntityManager
 * and transaction, and on failure retries once against the legacy AssignmentInfoOld entity before
 * throwing.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.AssignmentInfo;
import com.sap.businessone.extension.entity.AssignmentInfoOld;
import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean registered under the name "ExtensionAssignmentDAO". Outside on-demand
 * mode, persist, merge and delete behave exactly as in GenericDAOImpl.
 */
@Repository("ExtensionAssignmentDAO")
public class ExtensionAssignmentDaoImpl extends GenericDAOImpl<ExtensionAssignment> {

	private static final Logger logger = LoggerFactory.getLogger(ExtensionAssignmentDaoImpl.class);
	/**
	 * Used only to run the per-property validity check inside validateExtensionProperties.
	 */
	@Autowired
	private AssignmentPropertyDaoImpl assignmentPropDao;
	
	/**
	 * The null checks run before the duplicate query because that query binds the deployment and
	 * company database as parameters. Any failure throws before anything is written.
	 */
	private void prePersist(ExtensionAssignment o) {
		if(o.getExtensionDeployment() == null) {
			throw new ODataServiceException(9054);
		}
		if(o.getCompanyDatabase() == null) {
			throw new ODataServiceException(9055);
		}
		validateExtensionProperties(o);
		if(isExtensionAssignmentExist(o)){
			throw new ODataServiceException(506);
		}
	}

	/**
	 * The row is keyed by the deployment's sari id and read under a pessimistic read lock. A new
	 * row gets the next event order. When a row already exists, the data flows the other way: its
	 * status and startup mode are copied onto o, so the assignment saved later by super.persist
	 * matches the company database.
	 */
	private void persistToCompanyDatabase(ExtensionAssignment o) {
		EntityManager em = getEm(o);
		EntityTransaction tran = em.getTransaction();
		try {
			tran.begin();
			TypedQuery<AssignmentInfo> query1 = em.createQuery("select a from AssignmentInfo a where a.id = :extensionId", AssignmentInfo.class);
			List<AssignmentInfo> list = query1.setParameter("extensionId", o.getExtensionDeployment().getSariId()).setLockMode(LockModeType.PESSIMISTIC_READ).getResultList();
			AssignmentInfo assignmentInfo = null;
			boolean isNew = false;
			if(list.isEmpty()){
				assignmentInfo = new AssignmentInfo();
				isNew = true;
				assignmentInfo.setId(o.getExtensionDeployment().getSariId());
				TypedQuery<Integer> query2 = em.createQuery("select max(a.eventOrder) from AssignmentInfo a", Integer.class);
				Integer maxEventOrder = query2.getSingleResult();
				// The new row goes after all existing ones, for example max 4 gives 5. An empty
				// table makes max return null, so numbering starts at 1.
				assignmentInfo.setEventOrder(maxEventOrder == null ? Integer.valueOf(1) : Integer.valueOf(maxEventOrder + 1));
				assignmentInfo.setStartupMode(o.getStartupMode());
			}else{
				assignmentInfo = list.get(0);
				// Only the status "Y" enables the assignment; any other value, including null,
				// disables it.
				o.setEnabled(StringUtils.equals(assignmentInfo.getStatus(), "Y"));
				o.setStartupMode(assignmentInfo.getStartupMode());
			}
			assignmentInfo.setSharedFolder(o.getSharedFolder());
			if (isNew) {
				em.persist(assignmentInfo);
			} else {
				em.merge(assignmentInfo);
			}
			tran.commit();
		} catch (Exception e) {
			// The transaction is rolled back before the retry so the same EntityManager can begin
			// a fresh one for the legacy entity.
			if(tran.isActive())
				tran.rollback();
			logger.error(LogUtils.getCurMethod() + "Error while updating company database", e);
			// Retry against the legacy assignment entity
			try{
				tran.begin();
				TypedQuery<AssignmentInfoOld> query1 = em.createQuery("select a from AssignmentInfoOld a where a.id = :extensionId", AssignmentInfoOld.class);
				List<AssignmentInfoOld> list = query1.setParameter("extensionId", o.getExtensionDeployment().getSariId()).setLockMode(LockModeType.PESSIMISTIC_READ).getResultList();
				AssignmentInfoOld assignmentInfo = null;
				boolean isNew = false;
				if(list.isEmpty()){
					assignmentInfo = new AssignmentInfoOld();
					isNew = true;
					assignmentInfo.setId(o.getExtensionDeployment().getSariId());
					TypedQuery<Integer> query2 = em.createQuery("select max(a.eventOrder) from AssignmentInfoOld a", Integer.class);
					Integer maxEventOrder = query2.getSingleResult();
					assignmentInfo.setEventOrder(maxEventOrder == null ? Integer.valueOf(1) : Integer.valueOf(maxEventOrder + 1));
					assignmentInfo.setStartupMode(o.getStartupMode());
				}else{
					assignmentInfo = list.get(0);
					o.setEnabled(StringUtils.equals(assignmentInfo.getStatus(), "Y"));	
					o.setStartupMode(assignmentInfo.getStartupMode());
				}
				if (isNew) {
					em.persist(assignmentInfo);
				} else {
					em.merge(assignmentInfo);
				}
				tran.commit();
			}catch (Exception ex) {
				if(tran.isActive())
					tran.rollback();
				logger.error(LogUtils.getCurMethod() + "Error while updating company database", ex);
				throw new RuntimeException(ex);
			}
		} finally {
			// Closing in finally releases the manager created by getEm, whichever branch succeeded
			// or threw.
			em.close();
		}
		
	}

	/**
	 * A null or empty property list skips validation. Duplicate names throw 9063 on the second
	 * occurrence: for names a, b, a, both a and b pass validityCheck and the third element throws.
	 */
	private void validateExtensionProperties(ExtensionAssignment ext) {
		List<AssignmentProperty> extPropList = ext.getProperties();
		if (extPropList != null && extPropList.size() > 0) {
			Set<String> propNameSet = new HashSet<String>();
			for (AssignmentProperty prop : extPropList) {
				if (propNameSet.contains(prop.getName())) {
					throw new ODataServiceException(9063);
				} else {
					propNameSet.add(prop.getName());
				}
				assignmentPropDao.validityCheck(prop, false);
			}
		}
	}
	
	/**
	 * The company-database write happens before super.merge, so a RuntimeException from it
	 * prevents the main merge.
	 */
	@Override
	public ExtensionAssignment merge(ExtensionAssignment assignment) {
		if (SystemGlobalSetting.isOnDemand()) {
			if (logger.isDebugEnabled()) { 
				logger.debug("Merge " + assignment.toString());
			}
			if(isNeedCompanyDatabaseUpdating(assignment)){
				mergeToCompanyDatabase(assignment);
			}
		}
		return super.merge(assignment);
	}

	/**
	 * Unlike persistToCompanyDatabase, data flows only outward here: the assignment's startup
	 * mode, enabled flag and shared folder overwrite the row. em.find takes no lock, and a missing
	 * row is created with the next event order.
	 */
	private void mergeToCompanyDatabase(ExtensionAssignment assignment) {
		String startupMode = assignment.getStartupMode();
		EntityManager em = getEm(assignment);
		EntityTransaction tran = em.getTransaction();
		try {
			tran.begin();
			AssignmentInfo assignmentInfo = em.find(AssignmentInfo.class, assignment.getExtensionDeployment().getSariId());
			if(assignmentInfo == null){
				assignmentInfo = new AssignmentInfo();
				assignmentInfo.setId(assignment.getExtensionDeployment().getSariId());
				TypedQuery<Integer> query2 = em.createQuery("select max(a.eventOrder) from AssignmentInfo a", Integer.class);
				Integer maxEventOrder = query2.getSingleResult();
				assignmentInfo.setEventOrder(maxEventOrder == null ? Integer.valueOf(1) : Integer.valueOf(maxEventOrder + 1));
			}
			assignmentInfo.setStartupMode(startupMode);
			assignmentInfo.setStatus(assignment.isEnabled());
			assignmentInfo.setSharedFolder(assignment.getSharedFolder());
			// merge is used for both the new and the found row, so one call inserts or updates.
			em.merge(assignmentInfo);
			tran.commit();
		} catch (Exception e) {
			if(tran.isActive())
				tran.rollback();
			logger.error("Error while updating company database", e);
			// Retry against the legacy assignment entity
			try{
				tran.begin();
				AssignmentInfoOld assignmentInfoOld = em.find(AssignmentInfoOld.class, assignment.getExtensionDeployment().getSariId());
				if(assignmentInfoOld == null){
					assignmentInfoOld = new AssignmentInfoOld();
					assignmentInfoOld.setId(assignment.getExtensionDeployment().getSariId());
					TypedQuery<Integer> query2 = em.createQuery("select max(a.eventOrder) from AssignmentInfoOld a", Integer.class);
					Integer maxEventOrder = query2.getSingleResult();
					assignmentInfoOld.setEventOrder(maxEventOrder == null ? Integer.valueOf(1) : Integer.valueOf(maxEventOrder + 1));
				}
				assignmentInfoOld.setStartupMode(startupMode);
				assignmentInfoOld.setStatus(assignment.isEnabled());
				em.merge(assignmentInfoOld);
				tran.commit();
			}catch (Exception ex) {
				if(tran.isActive())
					tran.rollback();
				logger.error("Error while updating company database", ex);
				throw new RuntimeException(ex);
			}

		} finally {
			em.close();
		}
		
	}

	/**
	 * Returns a new company-profile EntityManager bound to the assignment's database server
	 * instance and database name. Each caller must close it, which every caller here does in a
	 * finally block.
	 */
	private EntityManager getEm(ExtensionAssignment assignment) {
		CompanyDB companyDB = assignment.getCompanyDatabase();
		companyDB.getDbSvrInstance().getName();
		String databaseName = companyDB.getName();
		companyDB.getDbSvrInstance().getUserName();
		companyDB.getDbSvrInstance().getPassword();
		companyDB.getDbSvrInstance().getIsTrustedConnection().booleanValue();
		return SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CompanyEntityProfile, companyDB.getDbSvrInstance(), databaseName);
	}

	/**
	 * Builds the path <tenant shared folder>/Extension/<vendor>/<name>/<version> and creates any
	 * missing directories. The result of mkdirs is ignored, so an existing folder is reused.
	 */
	private String getExtensionSharedFolder(ExtensionAssignment assignment) {
		Tenant tenant = getTenant(assignment);
		Extension ext = assignment.getExtensionDeployment().getExtension();
		String sharedFolderPath = SBOSharedFolderUtil.getSharedFolderFullPath(tenant);
		File extensionSharedFolder = FileUtil.combineFile(sharedFolderPath, "Extension", ext.getVendor(), ext.getName(), ext.getVersion());
		extensionSharedFolder.mkdirs();
		return extensionSharedFolder.getPath();
	}

	/**
	 * Takes the first tenant whose company database matches. getSingleResult throws
	 * NoResultException when there is none, which aborts persist.
	 */
	private Tenant getTenant(ExtensionAssignment assignment) {
		TypedQuery<Tenant> query = getEntityManager().createQuery(
				"select t from Tenant t where t.companyDB = :companyDatabase",
				Tenant.class);
		query.setParameter("companyDatabase", assignment.getCompanyDatabase());
		return query.setMaxResults(1).getSingleResult();
	}

	/**
	 * As in merge, the company-database cleanup runs first, so if it throws, super.delete is never
	 * reached.
	 */
	@Override
	public void delete(ExtensionAssignment o) {
		if (SystemGlobalSetting.isOnDemand()) {
			if (logger.isDebugEnabled()) { 
				logger.debug("Delete " + o.toString());
			}
			if(isNeedCompanyDatabaseUpdating(o)){
				updateDeletionToCompanyDatabase(o);
			}
		}
		super.delete(o);	
	}

	/**
	 * Lookups happen outside the transaction, and all removals happen inside one, so either every
	 * collected row is removed or none is. This path looks up the assignment row only through
	 * AssignmentInfoOld, together with one preference row per user preference of the assignment.
	 */
	private void updateDeletionToCompanyDatabase(ExtensionAssignment o) {
		EntityManager em = getEm(o);
		try {
			List<Object> removeList = new ArrayList<Object>();
			Integer extensionAssignmentInfoId = o.getExtensionDeployment().getSariId();
			AssignmentInfoOld assignment = em.find(AssignmentInfoOld.class, extensionAssignmentInfoId);
			if (assignment != null) {
				removeList.add(assignment);
			}
			List<ExtensionUserPreference> ups = o.getUserPreferences();
			for (ExtensionUserPreference up : ups) {
				UserPreferenceInfo.AddOnAssignmentId addOnAssignId = getAddOnAssignId(up);
				UserPreferenceInfo ari1 = em.find(UserPreferenceInfo.class, addOnAssignId);
				if (ari1 != null) {
					removeList.add(ari1);
				}
			}
			EntityTransaction tran = em.getTransaction();
			tran.begin();
			for (Object obj : removeList) {
				em.remove(obj);
			}
			tran.commit();
		} catch (Exception e) {
			// The transaction is read from the manager again because tran is declared inside the
			// try and is out of scope here.
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
			logger.error(LogUtils.getCurMethod() + "Error while updating company database", e);
			throw new RuntimeException(e);
		} finally {
			em.close();
		}
	}

	/**
	 * The composite key pairs the decrypted B1 user name with the deployment's sari id, matching
	 * how preference rows are identified in the company database.
	 */
	private UserPreferenceInfo.AddOnAssignmentId getAddOnAssignId(ExtensionUserPreference userPref) {
		int extId = userPref.getExtensionAssignment().getExtensionDeployment().getSariId();
		String userCode = decrypt(userPref.getUserBinding().getB1UserName());
		return UserPreferenceInfo.createAddOnAssignmentId(userCode, extId);
	}
	
	/**
	 * When decryption fails, the input is returned unchanged and the error is logged, so the
	 * lookup proceeds with the stored value.
	 */
	private String decrypt(String ciphertext) {
		CipherHandler cipher = new CipherHandler();
		String plaintext = null;
		try {
			plaintext = cipher.decrypt(ciphertext);
		} catch (Exception e) {
			plaintext = ciphertext;
			logger.error(LogUtils.getCurMethod() + "error while decrypting::", e);
		}
		return plaintext;
	}

	/**
	 * The shared folder is set on o before persistToCompanyDatabase so that it can be copied into
	 * the company row. super.persist must come before persistUserPreference because each new
	 * preference references o.
	 */
	@Override
	public void persist(ExtensionAssignment o) {
		if (SystemGlobalSetting.isOnDemand()) {
			if (logger.isDebugEnabled()) { 
				logger.debug("Persist " + o.toString());
			}
			prePersist(o);
			String extensionSharedFolder = getExtensionSharedFolder(o);
			o.setSharedFolder(extensionSharedFolder);
			if(isNeedCompanyDatabaseUpdating(o)){
				persistToCompanyDatabase(o);
			}
		}
		super.persist(o);
		if (SystemGlobalSetting.isOnDemand()) {
			persistUserPreference(o);
		}
	}
	
	/**
	 * Creates one preference with startup mode "Default" for each B1 user binding of the same
	 * company database, persisting each through the DAO's EntityManager. The assignment's list is
	 * then replaced, and it is empty when the database has no bindings.
	 */
	private void persistUserPreference(ExtensionAssignment o) {
		TypedQuery<B1UserBinding> b1UsersQuery = getEntityManager().createQuery(
				"select u from B1UserBinding u where u.companydb.id = :companyDbId", B1UserBinding.class);
		b1UsersQuery.setParameter("companyDbId", o.getCompanyDatabase().getId());
		List<B1UserBinding> b1Users = b1UsersQuery.getResultList();
		List<ExtensionUserPreference> ups = new ArrayList<ExtensionUserPreference>();
		for (B1UserBinding b1User : b1Users) {
			ExtensionUserPreference up = new ExtensionUserPreference();
			up.setExtensionAssignment(o);
			up.setUserBinding(b1User);
			up.setStartupMode("Default");
			getEntityManager().persist(up);
			ups.add(up);
		}
		o.setUserPreferences(ups);
	}

	/**
	 * When several assignments match, the first is returned; when none match, null is returned
	 * rather than an exception being thrown.
	 */
	public ExtensionAssignment getExtensionAssignment(ExtensionDeployment ed, CompanyDB companyDb ) {
		TypedQuery<ExtensionAssignment> query = getEntityManager().createQuery(
				"select ea from ExtensionAssignment ea where ea.extensionDeployment = :deployment and ea.companyDatabase = :companyDatabase",
				ExtensionAssignment.class);
		query.setParameter("deployment", ed);
		query.setParameter("companyDatabase", companyDb);
		List<ExtensionAssignment> result = query.getResultList();
		if (result.size() > 0) 
			return result.get(0);
		else 
			return null;
	}
	
	/**
	 * True only when the extension type is ADD_ON and VersionUtility.compareVersion ranks the
	 * common database version below "882.072.09". Any other type, or an equal or higher version,
	 * skips the company-database writes.
	 */
	private boolean isNeedCompanyDatabaseUpdating(ExtensionAssignment assignment){
		Extension ext = assignment.getExtensionDeployment().getExtension();
		String version = assignment.getExtensionDeployment().getCommonDatabase().getVersion();
		if(ExtensionType.ADD_ON == ext.getExtensionType() && VersionUtility.compareVersion(version, "882.072.09") < 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the em inherited from GenericDAOImpl and reports whether any assignment already links
	 * this deployment to this company database.
	 */
	private boolean isExtensionAssignmentExist(ExtensionAssignment assignment) {
		TypedQuery<ExtensionAssignment> query = em.createQuery(
				"select e from ExtensionAssignment e where e.companyDatabase = :companyDatabase and e.extensionDeployment = :deployment",
				ExtensionAssignment.class);
		query.setParameter("companyDatabase", assignment.getCompanyDatabase())
				.setParameter("deployment", assignment.getExtensionDeployment());
		return !query.getResultList().isEmpty();
	}
	
}
