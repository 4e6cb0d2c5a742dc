/*
 * Read-only contract for a service provider: its name, version, status, life-cycle status and the
 * logical machine it runs on.
 */
package com.sap.businessone.sld.model.sp;

import com.sap.businessone.sld.model.LogicalMachine;

/**
 * Model interface to indicate service provider entity.
 *
 */
public interface ServiceProvider {

	public String getName();

	public String getVersion();

	public String getStatus();

	public String getLifeCycleStatus();

	public LogicalMachine getLogicalMachine();
}
