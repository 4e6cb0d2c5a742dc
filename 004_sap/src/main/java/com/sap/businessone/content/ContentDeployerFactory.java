package com.sap.businessone.content;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.cr.deployment.HybridCRDeployer;
import com.sap.businessone.dashboard.deployment.HybridDashboardDeployer;

/**
 * content deployer factory
 *
 */
public class ContentDeployerFactory {
	/**
	 * get content deployer
	 * @param category content category
	 * @param targetSchema target schema
	 * @param absEntry absEntry
	 * @return the deployer, or null if none fits
	 */
	public static ContentDeployer getInstance(ContentCategory category, String targetSchema, int absEntry) {
		// Deployers exist only in the hybrid solution. Any other setup, MODEL, or a null category
		// returns null, so callers must check.
		if (ContentCategory.DASHBOARD == category && SystemConfig.isHybridSolution()) {
			return new HybridDashboardDeployer(targetSchema, absEntry);
		} else if (ContentCategory.CR == category && SystemConfig.isHybridSolution()) {
			return new HybridCRDeployer(targetSchema);
		}
		return null;
	}

	/**
	 * Gives the same result as the CR branch of getInstance, without needing absEntry.
	 */
	public static ContentDeployer getCRDeployerInst(String targetSchema) {
		if (SystemConfig.isHybridSolution()) {
			return new HybridCRDeployer(targetSchema);
		}
		return null;
	}
}
