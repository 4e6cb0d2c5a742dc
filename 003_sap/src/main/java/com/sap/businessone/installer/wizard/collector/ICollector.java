package com.sap.businessone.installer.wizard.collector;

/**
 * One wizard step that gathers input. The frame's useCollector calls collectData.
 */
public interface ICollector {

	/**
	 * Collects data for the given collector.
	 */
	void collectData();
}
