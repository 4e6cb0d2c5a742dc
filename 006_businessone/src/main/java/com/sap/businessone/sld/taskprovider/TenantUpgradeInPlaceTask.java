/*
 * Builds the task tree that upgrades a tenant on the service unit that already hosts it, with an
 * optional database backup first. newExecutorTask loads the tenant named by "TenantID" and
 * persists a parent "TenantUpgrade" task record. Three TaskProperty rows hang off that record:
 * ExtraData, the customer name and the hosting unit name. The record's id becomes the root of a
 * CompositeExecutorTask. A BackupDBProvider child is added when "BackupDB" is true, and an
 * UpgradeTenantTask child is always added after it, so the backup sits ahead of the upgrade. Both
 * children use the same database name suffix.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.BackupFileHelper;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class TenantUpgradeInPlaceTask extends ExecutorTaskProvider {

    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
        EntityManager em = getEntityManager();

        String tntId = taskProperties.get("TenantID");
        // parseInt throws NumberFormatException when TenantID is missing or not numeric; em.find
        // returns null for an unknown id, and the next line then dereferences it.
        Integer tenantId = Integer.parseInt(tntId);
        Tenant tenant = em.find(Tenant.class, tenantId);

        // The suffix is computed once, from the server instance of the hosting unit's common DB,
        // and shared by the backup file name and the upgrade's DBNameSuffix.
        String dbNameSuffix = BackupFileHelper.CreateDBNameSuffix(tenant.getHostingUnit().getCommonDB().getDbSvrInstance());

        // Boolean.valueOf yields true only for "true" in any letter case, so an absent or
        // misspelled BackupDB property skips the backup.
        Boolean backupDB= Boolean.valueOf(taskProperties.get("BackupDB"));

        //creates and initializes upgrade in place task
        Task tenantUpgrade = new TaskEntityBuilder(em, "TenantUpgrade",new HashMap<String, String>(), userId)
        .description("Tenant Upgrade In Place task")
        .unmanagedTransaction()
        .build();

        String extraData = taskProperties.get("ExtraData");
        TaskProperty taskProperty = new TaskProperty();
        // Each property takes a fresh id from IdGenerator and points back to the parent task; the
        // three blocks differ only in name and value.
        taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
        taskProperty.setName("ExtraData");
        taskProperty.setValue(extraData);
        taskProperty.setTask(tenantUpgrade);
        em.persist(taskProperty);

        taskProperty = new TaskProperty();
        taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
        taskProperty.setName("Customer_Name");
        taskProperty.setValue(tenant.getCustomer().getName());
        taskProperty.setTask(tenantUpgrade);
        em.persist(taskProperty);

        taskProperty = new TaskProperty();
        taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
        taskProperty.setName("ServiceUnit_Name");
        taskProperty.setValue(tenant.getHostingUnit().getName());
        taskProperty.setTask(tenantUpgrade);
        em.persist(taskProperty);

        tenantUpgrade.setResourceType("Tenant");
        tenantUpgrade.setResourceID(tenantId);
        em.persist(tenantUpgrade);

        // Flushing writes the parent task and its properties before the composite is built around
        // the task's id.
        em.flush();

        //creates composite task which contains other tasks
        CompositeExecutorTask parentTask = new CompositeExecutorTask(tenantUpgrade.getId());

        // backup DB chosen
        if (backupDB) {
            Map<String, String> backupDbProperties = new HashMap<String, String>();
            backupDbProperties.put("TenantID", tntId);
            Integer backupRepositoryID = tenant.getHostingUnit().getTenantsStorage().getId();
            // The storage entity is reloaded by the id taken from the hosting unit, and its URI
            // and mount point tell the backup where to write.
            TenantsStorage tenantStorage = em.find(TenantsStorage.class, backupRepositoryID);
            String companyDBName = tenant.getCompanyDB().getName();
            String backupFile = BackupFileHelper.ComposeBackupRelativeFile(companyDBName,  dbNameSuffix);
            backupDbProperties.put("DBName", companyDBName);
            backupDbProperties.put("BackupFile", backupFile);
            backupDbProperties.put("DBServerInstanceID", tenant.getCompanyDB().getDbSvrInstance().getId().toString());
            backupDbProperties.put("StorageURI", tenantStorage.getUri());
            backupDbProperties.put("IsTenantDB", "true");

            // StorageMountPoint is added only when set, so the key is absent rather than null
            // otherwise.
            if (tenantStorage.getMountPoint() != null) {
                backupDbProperties.put("StorageMountPoint", tenantStorage.getMountPoint());
            }

            //backup db task
            parentTask.addExecutorTask(ExecutorTask.newInstance(BackupDBProvider.class.getName(),backupDbProperties, userId));
        }

        //Upgrade tenant task
        Map<String, String> upgradeTenantProperties = new HashMap<String, String>();
        upgradeTenantProperties.put("TenantID", tntId);
        upgradeTenantProperties.put("ServiceUnitID", tenant.getHostingUnit().getId().toString());
        // Here the upgrade keeps its database ("false"); the move-based upgrade in
        // TenantUpgradeRootTask passes "true" instead.
        upgradeTenantProperties.put("DeleteDatabase", "false");
        upgradeTenantProperties.put("DBServerInstanceID", String.valueOf(tenant.getCompanyDB().getDbSvrInstance().getId()));
        upgradeTenantProperties.put("DBName", tenant.getCompanyDB().getName());
        upgradeTenantProperties.put("DBNameSuffix", dbNameSuffix);
        parentTask.addExecutorTask(ExecutorTask.newInstance(UpgradeTenantTask.class
                .getName(), upgradeTenantProperties, userId));

        //returns parent task with initialized sub-tasks
        return parentTask;
    }
}
