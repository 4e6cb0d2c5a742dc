/*
 * Makes sure the company root package exists, using a name derived from the schema by
 * ContentPackageUtil. It builds an SDKModelPackage and calls create only when exists() reports the
 * package missing. Unlike the root package steps in the b1ah handlers, no privileges are granted
 * afterwards.
 */
package com.sap.businessone.model.renew.handler.b1a;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.handler.SDKModelCreator;
import com.sap.businessone.model.renew.sdk.SDKModelPackage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

public class B1ASDKModelCreator extends SDKModelCreator {
	private static final Log logger = LogFactory.getLogger(B1ASDKModelCreator.class);

	/*
	 * Create company root package
	 */
	@Override
	protected void createRootPkg(DeployContext context) throws Throwable {
		String rootPkgName = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
		SDKModelPackage rootPackage = new SDKModelPackage(context, rootPkgName, true);
		if (!rootPackage.exists()) {
			logger.info(String.format("Root package [%s] does not exist, create it", rootPkgName));
			// Creation is given the schema name as well as the package name that was passed to the
			// constructor.
			rootPackage.create(context.getSchemaName());
		}
	}

}
