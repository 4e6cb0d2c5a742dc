/*
 * Repository model creator variant whose root package step does nothing, so no company root
 * package is created or granted here.
 */
package com.sap.businessone.model.renew.handler.b1a;

import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.handler.RepositoryModelCreator;

public class B1ARepositoryModelCreator extends RepositoryModelCreator {

	@Override
	protected void createRootPkg(DeployContext context) {
		// do nothing for b1a
	}
}
