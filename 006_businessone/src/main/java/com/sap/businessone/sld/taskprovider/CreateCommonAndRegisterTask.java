/*
 * Prepares and expands the task tree that creates a common database on a DB server instance and
 * registers it. The static create validates inputs, fixes the database name and id and packs them
 * into a property map for a task of this class; newExecutorTask later receives that map and builds
 * a composite with an optional DeleteDatabaseTask, then CreateCommonTask, then
 * RegisterCommonDBTask, the last two sharing the whole map while the delete task gets only two
 * entries.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCommonAndRegisterTask extends ExecutorTaskProvider {
	private static final Logger logger = LoggerFactory
			.getLogger(CreateCommonAndRegisterTask.class);

	/**
	 * Checks run in order: ParameterNotFound for a null name, instance or repository id, 8001 for
	 * an unknown repository, 8002 for an unknown instance, 8003 unless the instance is Online and
	 * Running, and 8004 when it already has a common database of the chosen name.
	 */
	public static ExecutorTask create(Integer id, String name, Integer dbInstance,
		Integer ipr, String description, Map<String, String> param, Integer userId) {
		if (name == null || dbInstance == null || ipr == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		EntityManager em = JPASession.currentEntityManager();
		// The name argument only has to be non-null; it is replaced by SBO-COMMON, or by SBOCOMMON
		// on HANA servers.
		name = "SBO-COMMON";
		B1InstallationPackageRepository b1ipr =
			em.find(B1InstallationPackageRepository.class, ipr);
		if (b1ipr == null) {
			throw new ODataServiceException(8001, new Object[] {ipr});
		}

		DBServerInstance dbServer = em.find(DBServerInstance.class, dbInstance);
		if (dbServer == null) {
			throw new ODataServiceException(8002, new Object[] {dbInstance});
		}

		if (!"Online".equalsIgnoreCase(dbServer.getStatus())
			|| !"Running".equalsIgnoreCase(dbServer.getLifeCycleStatus())) {
			throw new ODataServiceException(8003, new Object[] {dbServer.getName()});
		}

		if (DBMServerType.HANA.getServerType().equalsIgnoreCase(dbServer.getServerType())) {
			name = "SBOCOMMON";
		}

		List<CommonDB> commons = dbServer.getCommonDBs();
		for (CommonDB common : commons) {
			if (name.equals(common.getName())) {
				throw new ODataServiceException(8004, new Object[] {dbInstance});
			}
		}

		// add affinity group level
		String affinityGroupId = null;
		if (dbServer.getLogicalMachine() != null
				&& dbServer.getLogicalMachine().getAffinityGroup() != null) {
			affinityGroupId = dbServer.getLogicalMachine().getAffinityGroup().getId().toString();
		}

		Map<String, String> params = new HashMap<String, String>();
		// Without a caller-supplied id the next CommonDB id comes from IdGenerator, so CommonDBId
		// is always set.
		if (id == null) {
			id = IdGenerator.getIdGenerator().getNextId(CommonDB.class);
		}
		params.put("CommonDBId", id.toString());
		params.put("CommonDBName", name);
		params.put("DBServerInstanceID", dbInstance.toString());
		params.put("B1InstallationPackageRepositoryID", ipr.toString());
		// The description is stored under both CommonDBDescription and Description; with a null
		// description neither key exists.
		if (description != null) {
			params.put("CommonDBDescription", description);
			params.put("Description", description);
		}
		params.put("Name", name);
		params.put("Version", b1ipr.getVersion());
		params.put("DatabaseInstance_Name", dbServer.getName());
		if (affinityGroupId != null){
			params.put("AffinityGroupID", affinityGroupId);
		}

		// Deletion is requested only during service unit provisioning and only when a database of
		// that name already exists, e.g. a leftover SBOCOMMON on a HANA instance.
		if (param != null && "true".equalsIgnoreCase(param.get("ServiceUnitProvisioning"))
				&& WebContext.getBeanFactory().getBean(DBServerInstanceDaoImpl.class).checkDatabaseExist(dbServer, name)) {
			params.put("DeleteDatabase", "true");
		}

		return ExecutorTask.newInstance(CreateCommonAndRegisterTask.class.getName(), params,
				userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task createCommonAndRegister = new TaskEntityBuilder(em, "CreateCommonAndRegister",
				taskProperties, userId).description("Create Common Database").build();

		createCommonAndRegister.setResourceType("CommonDB");
		// A missing or non-numeric CommonDBId is only logged; the task is still persisted, without
		// a resource id.
		try {
			createCommonAndRegister.setResourceID(Integer.parseInt(taskProperties
					.get("CommonDBId")));
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "parsing common db id failed::", e);
		}

		em.persist(createCommonAndRegister);
		em.flush();
		CompositeExecutorTask ptask = new CompositeExecutorTask(createCommonAndRegister.getId());

		// if the common database already exists, delete it before creating it again
		if ("true".equalsIgnoreCase(taskProperties.get("DeleteDatabase"))) {
			Map<String, String> deleteDatabase = new HashMap<String, String>();
			deleteDatabase.put("DBServerInstanceID", taskProperties.get("DBServerInstanceID"));
			deleteDatabase.put("DBName", taskProperties.get("CommonDBName"));
			ExecutorTask deltask = ExecutorTask.newInstance(
					DeleteDatabaseTask.class.getName(), deleteDatabase, userId);
			Task t = deltask.getTaskEntity();
			// The delete task's entity already exists after newInstance, so the FailAll mode is
			// merged and flushed to store the change.
			t.setFailMode("FailAll");
			em.merge(t);
			em.flush();
			ptask.addExecutorTask(deltask);
		}

		ExecutorTask subtask1 = ExecutorTask.newInstance(CreateCommonTask.class.getName(),
				taskProperties, userId);
		ExecutorTask subtask2 = ExecutorTask.newInstance(RegisterCommonDBTask.class.getName(),
				taskProperties, userId);

		// Children are added as delete, create, register, so creation is queued after any deletion
		// and registration after creation.
		ptask.addExecutorTask(subtask1);
		ptask.addExecutorTask(subtask2);

		return ptask;
	}

}
