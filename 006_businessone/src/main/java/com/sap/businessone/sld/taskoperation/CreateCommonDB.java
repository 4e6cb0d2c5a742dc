/*
 * Builds the remote command that creates a common database on a DB server instance, and guards
 * that server's lifecycle status around the run. getCommand checks the required task properties,
 * rejects a duplicate common-DB name and stores the server in dbServer. preExec and postExec then
 * use that field: preExec requires an Online, Running server and marks it CreatingCommonDB, and
 * postExec sets it back to Running.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.RemoteOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCommonDB extends RemoteOperation {
	private static final Logger logger = LoggerFactory
			.getLogger(CreateCommonDB.class);
	/**
	 * Set only by getCommand; while it is null, preExec and postExec do nothing.
	 */
	DBServerInstance dbServer;

	@Override
	protected void getCommand(StringBuffer command)
			throws ODataServiceException {
		EntityManager em = this.getTaskEntityManager();
		EntityManager boem = this.getBOEntityManager();
		Task task = em.find(Task.class, this.getTaskId());

		TaskProperty tp = TaskUtil.findTaskProperty(task,
				"B1InstallationPackageRepositoryID");
		// Each missing property fails with its own error code: 8100, 8103 or 8104.
		if (tp == null) {
			logger.error("No B1InstallationPackageRepositoryID property");
			throw new ODataServiceException(8100);
		}
		addInstallationPackage(
				boem.find(B1InstallationPackageRepository.class,
						Integer.parseInt(tp.getValue())), command);

		tp = TaskUtil.findTaskProperty(task, "CommonDBName");
		if (tp == null) {
			logger.error("No CommonDBName property");
			throw new ODataServiceException(8103);
		}
		String name = tp.getValue();

		tp = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
		if (tp == null) {
			logger.error("No DBServerInstanceID property");
			throw new ODataServiceException(8104);
		}
		int serverID = Integer.parseInt(tp.getValue());
		dbServer = boem.find(DBServerInstance.class, serverID);
		if (dbServer == null) {
			logger.error("DBServerInstanceID " + serverID + " does not exist");
			throw new ODataServiceException(8105, serverID);
		}
		List<CommonDB> commons = dbServer.getCommonDBs();
		// Names are compared case-sensitively against the common DBs already on this server.
		for (CommonDB common : commons) {
			if (name.equals(common.getName())) {
				logger.error("DBServerInstance " + serverID
						+ " already has Common DB " + name);
				throw new ODataServiceException(8004, serverID);
			}
		}

		// Server connection arguments come first, then the components to install.
		getDBServerString(command);
		command.append(" -UpgradeComponent Common|Help|Addon");
	}

	@Override
	protected void preExec() {
		if (dbServer == null) {
			return;
		}

		EntityManager em = this.getBOEntityManager();
		// Refreshing under the shared lock lets the status check and the change to
		// CreatingCommonDB read current data. Other code that synchronizes on
		// DBServerInstance.LOCK cannot run in between.
		synchronized (DBServerInstance.LOCK) {
			em.refresh(dbServer);
			if (!"Online".equalsIgnoreCase(dbServer.getStatus())
					|| !"Running".equalsIgnoreCase(dbServer.getLifeCycleStatus())) {
				throw new ODataServiceException(8003, dbServer.getName());
			}

			this.beginBOTransaction();
			dbServer.setLifeCycleStatus("CreatingCommonDB");
			em.merge(dbServer);
			this.commitBOTransaction();
		}
	}

	@Override
	protected void postExec(boolean success) {
		if (dbServer == null) {
			return;
		}
		
		EntityManager em = this.getBOEntityManager();
		em.refresh(dbServer);

		// Runs whether or not the command succeeded, so the server always returns to Running.
		this.beginBOTransaction();
		dbServer.setLifeCycleStatus("Running");
		em.merge(dbServer);
		this.commitBOTransaction();
	}
}
