/*
 * Builds an extension assignment that links a company database to an extension deployment. Both
 * are looked up by the ids in the request parameter. The assembled assignment and the request's
 * properties then go to the assignment provider, which creates and returns the result.
 */
package com.sap.businessone.ext.service;

import com.sap.businessone.ext.businesslogic.ExtensionAssignmentProvider;
import com.sap.businessone.ext.businesslogic.ExtensionDeploymentProvider;
import com.sap.businessone.ext.businessmodel.ExtensionAssignmentParam;
import com.sap.businessone.sld.dao.impl.ExtensionDeploymentDaoImpl;
import com.sap.businessone.ext.repository.ExtensionDeploymentRepository;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AssignmentService")
public class ExtensionAssignmentService {
	@Autowired
	private ExtensionDeploymentRepository deploymentRepository;
	@Autowired
	private ExtensionDeploymentProvider extensionDeployer;
	@Autowired
	private CompanyDBDaoImpl companyDao;
	@Autowired
	private ExtensionDeploymentDaoImpl deploymentDao;

	@Autowired
	private ExtensionAssignmentProvider assignmentProvider;

	public ExtensionAssignment createExtensionAssignment(
			ExtensionAssignmentParam param) {
		ExtensionAssignment ea = new ExtensionAssignment();
		CompanyDB companyDb = companyDao.find(CompanyDB.class,
				param.getCompanyDBId());
		// A missing company database yields null rather than an exception, so callers must check
		// the result; the deployment lookup is then skipped.
		if (companyDb == null)
			return null;
		ea.setCompanyDatabase(companyDb);

		ExtensionDeployment ed = deploymentDao.find(
				ExtensionDeployment.class, param.getExtensionDeploymentId());
		if (ed == null)
			return null;
		ea.setExtensionDeployment(ed);
		// The startup mode is copied from the group of the deployment's extension, so the
		// deployment must have an extension set.
		ea.setStartupMode(ed.getExtension().getGroup());
		return assignmentProvider.createAssignment(ea, param.getProperties());
	}
}
