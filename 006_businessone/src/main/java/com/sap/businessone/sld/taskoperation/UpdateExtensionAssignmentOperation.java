/*
 * Rebinds each extension assignment of a tenant's company database to the extension deployments
 * registered on the tenant's hosting unit's common database. execute reads the tenant from the
 * task, runs executeUpdate and records success or failure on the task. executeUpdate indexes the
 * deployments, then walks the assignments inside one BO transaction. Script assignments keep their
 * deployment, which is rebound to the common database. Other assignments are moved to a matching
 * deployment, or deleted together with their user preferences when none matches. For hosting units
 * below a fixed version, the company database's own assignment and preference tables are then
 * rewritten from the collected records.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.AssignmentInfo;
import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.model.Task;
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
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExtensionAssignmentOperation extends TaskOperation  {
    private static final Logger logger = LoggerFactory.getLogger(UpdateExtensionAssignmentOperation.class);

    /**
     * Assigned at the start of each executeUpdate call and read by decrypt, so decrypt can only
     * run after executeUpdate has created it.
     */
    private CipherHandler cipher;

    public void execute(){
        EntityManager em = getTaskEntityManager();
        Task task =   em.find(Task.class, getTaskId());

        // Set before the try so that both the success path and the failure path carry the start
        // time.
        task.setStartTime(new java.util.Date());
        try{
            Tenant tenant = getTenant(task,"TenantID");
            executeUpdate(tenant);
            updateTaskToSuccess(task);

            logger.info("execute UpdateExtensionAssignment task successfully.");
            EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
        }
        catch(Throwable e){
            beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            commitTaskTransaction();

            logger.error(LogUtils.getCurMethod() + "execute UpdateExtensnionAssignment task failed::", e);

            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
        }
    }

    private void executeUpdate(Tenant tenant) {
        // Only deployments whose common database is the tenant's hosting unit's common database
        // are candidates for rebinding.
        List<ExtensionDeployment> extDeployList = getExtensionDeploymentList(tenant.getHostingUnit().getCommonDB().getId());
        Map<String, ExtensionDeployment> sapExtensionMap = new HashMap<String, ExtensionDeployment>();
        Map<Integer, ExtensionDeployment> partnerExtensionMap = new HashMap<Integer, ExtensionDeployment>();
        List<Extension> partnerExtList = new ArrayList<Extension>();
        // Built-in deployments are keyed by extension name and partner deployments by extension
        // id; a later deployment with the same key replaces the earlier one in the map, while
        // partnerExtList keeps every partner extension for the fallback search.
        for(ExtensionDeployment deployment : extDeployList) {
            Extension extension = deployment.getExtension();
            if (extension.isBuiltin()) {
                sapExtensionMap.put(extension.getName(), deployment);
            } else {
                partnerExtensionMap.put(extension.getId(), deployment);
                partnerExtList.add(extension);
            }
        }
        List<UserPreferenceInfo> userPreferenceList = new ArrayList<UserPreferenceInfo>();
        List<AssignmentInfo> assignmentInfoList = new ArrayList<AssignmentInfo>();

        // Created before the loop because convertToUserPreferenceInfo decrypts user names through
        // decrypt, which reads this field.
        cipher = new CipherHandler();
        String sharedFolderPath = SBOSharedFolderUtil.getSharedFolderFullPath(tenant);

        // Counts only assignments that get a new deployment, starting at 1. For example, with
        // assignments [partner matched, script, unmatched, built-in matched], the two matched ones
        // get orders 1 and 2.
        int eventOrder = 0;
        /*
       script deployments are rebound to the hosting unit's common database;
       other assignments move to the matching new deployment, or are deleted
       together with their user preferences when none is found
       */
        List<ExtensionAssignment> extAssignList = getExtensionAssignmentListByCompanyDB(tenant.getCompanyDB());
        CommonDB commonDB = tenant.getHostingUnit().getCommonDB();
        // A single BO transaction covers every rebind, merge and removal below, so they are
        // committed together at the end of the loop.
        beginBOTransaction();
        for (ExtensionAssignment assign : extAssignList) {
            Extension extension = assign.getExtensionDeployment().getExtension();
            ExtensionDeployment newDeployment = null;
            // Script assignments produce no AssignmentInfo or UserPreferenceInfo, so they are
            // absent from the rewritten company database tables.
            if (ExtensionType.SCRIPT == extension.getExtensionType()) {
                assign.getExtensionDeployment().setCommonDatabase(commonDB);
                continue;
            } else if(extension.isBuiltin()) {
                if (sapExtensionMap.containsKey(extension.getName())) {
                    newDeployment = sapExtensionMap.get(extension.getName());
                }
            } else {
                // An exact id match wins; the name, vendor and version search runs only when the
                // extension id is no longer deployed.
                if (partnerExtensionMap.containsKey(extension.getId())) {
                   newDeployment = partnerExtensionMap.get(extension.getId());
                } else {
                    // Picks the lowest deployed version that is not below the assignment's
                    // version. Example: the assignment is 1.0 and the deployed versions are 0.9,
                    // 1.2 and 1.1. 0.9 is skipped, 1.2 is taken, and then 1.1 replaces it because
                    // 1.2 compares greater, so 1.1 is chosen.
                    for(Extension deployedExt : partnerExtList) {
                        if (deployedExt.getName().equals(extension.getName()) &&
                              deployedExt.getVendor().equals(extension.getVendor()) &&
                              VersionUtility.compareVersion(deployedExt.getVersion(), extension.getVersion()) >= 0) {
                            if (null == newDeployment ||
                                    VersionUtility.compareVersion(newDeployment.getExtension().getVersion(), deployedExt.getVersion()) > 0) {
                                newDeployment = partnerExtensionMap.get(deployedExt.getId());
                            }
                        }
                    }
                }
            }
            // Read before the deployment is swapped; the same list is either converted or removed
            // below.
            List<ExtensionUserPreference> extUserPreferenceList = assign.getUserPreferences();
            if (null != newDeployment) {
                // Repointed before createAssignmentInfo so that the info uses the new deployment's
                // SariId and extension folder.
                assign.setExtensionDeployment(newDeployment);
                eventOrder++;
                AssignmentInfo assignmentInfo = createAssignmentInfo(assign, eventOrder, sharedFolderPath);
                assignmentInfoList.add(assignmentInfo);

               // Each preference record is tagged with the same SariId as the AssignmentInfo id,
               // which links the two in the company database.
               convertToUserPreferenceInfo(userPreferenceList, extUserPreferenceList,assign.getExtensionDeployment().getSariId());

                getBOEntityManager().merge(assign);
            } else {
                // Preferences are removed before the assignment that owns them.
                for(ExtensionUserPreference extUserPreference:extUserPreferenceList)
                {
                    getBOEntityManager().remove(extUserPreference);
                }
                getBOEntityManager().remove(assign);
            }
        }
        // The BO changes are committed before the company database write, which uses its own
        // entity manager and transaction.
        commitBOTransaction();
        if (isNeedCompanyDatabaseUpdating(tenant)) {
            updateCompanyDatabase(tenant, assignmentInfoList, userPreferenceList);
        }
    }

    private boolean isNeedCompanyDatabaseUpdating(Tenant tenant) {
        String version = tenant.getHostingUnit().getVersion();
        // Returns true only when the hosting unit version compares below the fixed threshold; an
        // equal or higher version skips the company database write.
        if(VersionUtility.compareVersion(version, "882.072.09") < 0) {
            return true;
        }
        return false;
    }
    
    private List<ExtensionDeployment> getExtensionDeploymentList(Integer commonDBId) {
        EntityManager em = getBOEntityManager();
        TypedQuery<ExtensionDeployment> query = em.createQuery(
                "select e from ExtensionDeployment e where e.commonDatabase.id = :commonDatabaseId", ExtensionDeployment.class);
        query.setParameter("commonDatabaseId", commonDBId);
        return query.getResultList();
    }

    private List<ExtensionAssignment> getExtensionAssignmentListByCompanyDB(CompanyDB companyDatabase) {
        EntityManager em = getBOEntityManager();
        TypedQuery<ExtensionAssignment> query = em.createQuery(
                "select e from ExtensionAssignment e where e.companyDatabase = :companyDatabase", ExtensionAssignment.class);
        query.setParameter("companyDatabase", companyDatabase);

        return query.getResultList();
    }

    /**
     * Replaces the whole contents of both company database tables with the collected records.
     * Preferences are deleted before assignments, and everything runs in one transaction. If a
     * persist or the commit throws, the finally block rolls back the still-active transaction, so
     * the old rows stay, and the entity manager is always closed.
     */
    private void updateCompanyDatabase(Tenant tenant, List<AssignmentInfo> assignmentInfoList,
                                       List<UserPreferenceInfo> userPreferenceList){
        EntityManager em = getEm(tenant);
        try {
            em.getTransaction().begin();
            em.createQuery("delete from UserPreferenceInfo a").executeUpdate();
            em.createQuery("delete from AssignmentInfo a").executeUpdate();

            for(AssignmentInfo assignmentInfo:assignmentInfoList)
            {
                em.persist(assignmentInfo);
            }

            for(UserPreferenceInfo userPreferenceInfo:userPreferenceList)
            {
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
     * The shared folder combines the tenant's shared folder, "Extension", and the extension's
     * vendor, name and version, in that order, so each version gets its own folder.
     */
    private AssignmentInfo createAssignmentInfo(ExtensionAssignment assignment, int eventOrder, String sharedFolderPath) {
        AssignmentInfo assignmentInfo = new AssignmentInfo();
        assignmentInfo.setId(assignment.getExtensionDeployment().getSariId());
        assignmentInfo.setEventOrder(eventOrder);
        assignmentInfo.setStatus(assignment.isEnabled());
        Extension ext = assignment.getExtensionDeployment().getExtension();
        String extensionSharedFolderPath = FileUtil.combinePath(
                sharedFolderPath, "Extension", ext.getVendor(), ext.getName(), ext.getVersion());
        assignmentInfo.setSharedFolder(extensionSharedFolderPath);

        assignmentInfo.setStartupMode(assignment.getStartupMode());
        return assignmentInfo;
    }

    private void convertToUserPreferenceInfo(List<UserPreferenceInfo> infoList,
                                             List<ExtensionUserPreference> extUpList, Integer sariId) {
        for (ExtensionUserPreference extUp : extUpList) {
            String startupMode = extUp.getStartupMode();
            // Only non-"Default" modes are written; a null mode is not equal to "Default" and so
            // is kept, and it is mapped to "D".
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
            // Uses the first letter of the mode; for example "Manual" gives "M". An empty string
            // makes substring throw StringIndexOutOfBoundsException.
            return startupMode == null? "D": startupMode.substring(0, 1);
    }

    /**
     * On any decryption exception, logs the error and returns the input unchanged, so one bad
     * value does not stop the update.
     */
    private String decrypt(String ciphertext) {
        String plaintext;
        try {
            plaintext = cipher.decrypt(ciphertext);
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "decrypting failed::", e);
            plaintext = ciphertext;
        }

        return plaintext;
    }
    
    /**
     * Opens an entity manager with the company profile on the company database's server instance,
     * passing the company database name.
     */
    private EntityManager getEm(Tenant tenant) {
        CompanyDB companyDB = tenant.getCompanyDB();

        String dbserver = companyDB.getName();
        String password = companyDB.getDbSvrInstance().getPassword();
        boolean isWindowsAuthenticated = companyDB.getDbSvrInstance().getIsTrustedConnection();

        return SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CompanyEntityProfile, companyDB.getDbSvrInstance(),dbserver);

    }
    private Tenant getTenant(Task task, String propertyName) {
        // The property value must be a decimal integer, otherwise parseInt throws. A missing
        // tenant returns null, and the failure then surfaces in execute's catch.
        String tenantId = TaskUtil.findTaskProperty(task, propertyName).getValue();

        Integer id = Integer.parseInt(tenantId);
        return getBOEntityManager().find(Tenant.class, id);
    }
    /**
     * Writes the success fields in its own task transaction: error code "0", end time, 100 percent
     * and status "Successful".
     */
    private void updateTaskToSuccess(Task task){
        beginTaskTransaction();
        task.setErrorCode("0");
        task.setEndTime(new java.util.Date());
        task.setProgressPercentage(100);
        task.setStatus("Successful");
        commitTaskTransaction();
    }
}
