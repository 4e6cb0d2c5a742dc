/*
 * Exposes extension deployment operations as a Spring service, handing each one to the injected
 * deployment provider. Undeploy is published as a bindable, side-effecting OData POST action. A
 * query interceptor writes each deployment's current status onto it as query results pass through.
 * Creation validates the extension and common database ids before asking the provider to build the
 * deployment.
 */
package com.sap.businessone.ext.service;

import com.sap.businessone.ext.businesslogic.ExtensionDeploymentProvider;
import com.sap.businessone.ext.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.ext.dao.ExtensionStatus;
import com.sap.businessone.ext.repository.ExtensionDeploymentRepository;
import com.sap.businessone.ext.utils.Check;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.ExtensionDeployment;

import java.util.List;

import org.core4j.Predicate1;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("DeploymentService")
public class ExtensionDeploymentService {

	@Autowired
	private ExtensionDeploymentRepository deploymentRepository;
	@Autowired
	private ExtensionDeploymentProvider deploymentProvider;

	public ExtensionStatus getStatus(ExtensionDeployment deployment) {
		return deploymentProvider.getStatus(deployment);
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "Undeploy", parameters = "deployment", isBindable = true, isSideEffecting = true)
	public void undeploy(ExtensionDeployment deployment) {
		// The deployment itself is checked first because the next line dereferences it to read its
		// id.
		Check.checkArgumentNull(deployment);
		Check.checkArgumentNull(deployment.getId());
		deploymentProvider.undeploy(deployment);
	}

	@QueryInterceptor(ExtensionDeployment.class)
	public Predicate1<ExtensionDeployment> filterExtensionDeployment() {
		// The predicate returns true for every row, so it filters nothing. It is used only to
		// write the provider's current status value onto each deployment, which means one status
		// lookup per returned deployment.
		return new Predicate1<ExtensionDeployment>() {
			@Override
			public boolean apply(ExtensionDeployment input) {
				input.setStatus(getStatus(input).VALUE);
				return true;
			}
		};
	}

	/**
	 * Removes each deployment of the common database through the provider. A null deployment list
	 * means nothing is deleted, while a null commonDatabase fails on the first call.
	 */
	public void deleteByCommonDatabase(CommonDB commonDatabase) {
		List<ExtensionDeployment> deployments = commonDatabase
				.getExtensionDeployments();
		if (deployments != null) {
			for (ExtensionDeployment deployment : deployments) {
				deploymentProvider.delete(deployment);
			}
		}
	}

	public ExtensionDeployment createExtensionDeployment(
			ExtensionDeploymentParam deployment) {
		// Validation runs before creation, so a rejected extension and common database pair never
		// reaches createExtensionDeployment.
		deploymentProvider.validateDeployment(deployment.getExtensionId(),
				deployment.getCommonDatabaseId());
		return deploymentProvider.createExtensionDeployment(deployment);
	}

	/**
	 * Offers the same validation alone, so callers can check a pair of ids without creating
	 * anything.
	 */
	public void validateDeployment(Integer extensionId, Integer commonDatabaseId) {
		deploymentProvider.validateDeployment(extensionId, commonDatabaseId);
	}

}
