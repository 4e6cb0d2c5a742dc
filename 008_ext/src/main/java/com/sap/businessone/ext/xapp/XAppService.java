package com.sap.businessone.ext.xapp;

/**
 * XAPP extension deploy, undeploy, assign, unassign, and upgrade call back.
 * 
 */
public interface XAppService {

	/**
	 * XAPP extension assign event.
	 * 
	 * @param parameters
	 *            - if some parameters need pass into please complete this
	 *            interface.
	 */
	public void onExtensionAssigned(Object... parameters);

	/**
	 * XAPP extension unassign event.
	 * 
	 * @param parameters
	 *            - event parameters.
	 */
	public void onExtensionUnAssigned(Object... parameters);

	/**
	 * XAPP extension deploy event.
	 * 
	 * @param parameters
	 *            - @see Extension, @see ExtensionDeployment and @see
	 *            TaskOperation, in this order.
	 */
	public void onExtensionDeployed(Object... parameters);

	/**
	 * XAPP extension undeploy event.
	 * 
	 * @param parameters
	 *            - @see Extension, @see ExtensionDeployment and @see
	 *            TaskOperation, in this order.
	 */
	public void onExtensionUnDeployed(Object... parameters);

	/**
	 * XAPP extension upgrade event.
	 * 
	 * @param parameters
	 *            - @see Extension, @see ExtensionDeployment and @see
	 *            TaskOperation, in this order.
	 */
	public void onExtensionUpgraded(Object... parameters);

}
