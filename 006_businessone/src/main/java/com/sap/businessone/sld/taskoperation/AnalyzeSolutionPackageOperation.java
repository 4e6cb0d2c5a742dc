/*
 * Builds the command line for a remote solution-package analysis and records the result on the
 * task. getCommand reads the task's SoftwareRepositoryID and PackageFile properties and checks the
 * repository against the BO store. It then appends the repository's installation package and a
 * quoted -PAK argument. postExec updates the task status depending on whether the remote run
 * succeeded.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.RemoteOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.VersionHelper;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzeSolutionPackageOperation extends RemoteOperation {

	private static final Logger logger = LoggerFactory
			.getLogger(AnalyzeSolutionPackageOperation.class);

	@Override
	protected void getCommand(final StringBuffer command)
			throws ODataServiceException {
		EntityManager em = this.getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		TaskProperty tp4su = TaskUtil.findTaskProperty(task,
				"SoftwareRepositoryID");
		if (tp4su == null || tp4su.getValue() == null	|| tp4su.getValue().isEmpty()) {
			throw new ODataServiceException(8112);
		}
		// A non-numeric value throws NumberFormatException here, and a value of 0 is rejected just
		// below.
		Integer softwareRepositoryID = new Integer(tp4su.getValue());
		if (softwareRepositoryID == 0) {
			logger.error("no softwareRepository property");
			throw new ODataServiceException(8113);
		}
		B1InstallationPackageRepository sp = this
				.getBOEntityManager()
				.find(B1InstallationPackageRepository.class,
						softwareRepositoryID);
		if (sp == null) {
			logger.error("Specified B1InstallationPackageRepository does not exist");
			throw new ODataServiceException(8100);
		}
		// The version strings are compared through VersionHelper, and any repository that sorts
		// below "882.068.06" is refused before anything is appended.
		if (VersionHelper.compare(sp.getVersion(), "882.068.06") < 0) {
			logger.error("Error while retrieving package information; service unit version should be 8.82 PL06 or later");
			throw new ODataServiceException(8118);
		}
		addInstallationPackage(sp, command);
		TaskProperty tp = TaskUtil.findTaskProperty(task, "PackageFile");
		if (tp == null || tp.getValue() == null	|| tp.getValue().isEmpty()) {
			throw new ODataServiceException(8204);
		}
		String file = tp.getValue();
		// The file name is wrapped in double quotes, so an embedded quote would end the argument
		// early and a CR or LF would split the command. Such names fail with the same code as a
		// missing name.
		if (file.indexOf('"') >= 0 || file.indexOf('\r') >= 0
				|| file.indexOf('\n') >= 0) {
			logger.error("Invalid package file name");
			throw new ODataServiceException(8204);
		}
		command.append(" -PAK \"").append(file).append("\"");
	}

	@Override
	protected void postExec(boolean executionResult) {
		EntityManager em = this.getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		// Only a task still in Processing is promoted to Successful, so a status set during
		// execution is not overwritten.
		if (executionResult
				&& "Processing".equalsIgnoreCase(task
						.getStatus())) {
			task.setStatus("Successful");
			beginTaskTransaction();
			this.getTaskEntityManager().persist(task);
			commitTaskTransaction();
		}
		if (!executionResult) {
			// The existing result description stays after the prefix, so details already on the
			// task remain visible.
			task.setResultDescription("Error while analyzing solution package - "
					+ task.getResultDescription());
			task.setStatus("Failed");
			task.setErrorCode("503");
			beginTaskTransaction();
			this.getTaskEntityManager().persist(task);
			commitTaskTransaction();
		}
	}
}
