/*
 * Registers the on-premise ModelPackageService bean, whose package-model creation does nothing.
 */
package com.sap.businessone.sld.function;

import org.springframework.stereotype.Service;

@Service("ModelPackageService")
public class ModelPackageService4OnPremise implements ModelPackageService {
	
	/**
	 * Always returns false and reads none of its arguments.
	 */
	@Override
	public boolean createPackageModel(String instanceName, String dbServerName, String dbUserName, String dbUserPass,
			String companyName) {
		//Nothing to do in OnPremise
		return false;
	}

}
