package com.sap.businessone.installer.wizard.collector;

/**
 * Manages wizard steps by string id and shows reports to the user.
 */
public interface ICollectorHandler<T extends ICollector> {

	/**
	 * The id given here is the one later passed to activateCollector, useCollector and
	 * isRegistered.
	 */
	void registerCollector(String id, T collector);

	void activateCollector(String index);

	void useCollector(String index);

	boolean isRegistered(String id);

	/**
	 * Reports an information message.
	 * 
	 * @param title   message title.
	 * @param message information message.
	 */
	void reportInfo(String title, String message);

	/**
	 * Reports a warning message.
	 * 
	 * @param title   message title.
	 * @param message warning message.
	 */
	void reportWarning(String title, String message);

	/**
	 * Reports an error message.
	 * 
	 * @param title   message title.
	 * @param message error message.
	 */
	void reportError(String title, String message);

	/**
	 * Reports a progress message.
	 * 
	 * @param message progress message.
	 */
	void reportProgress(String message);

}
