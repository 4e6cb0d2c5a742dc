/*
 * Lifecycle operations a content deployer offers; each may fail with ContentException.
 */
package com.sap.businessone.content;

public interface ContentDeployer {

	void install() throws ContentException;

	void unInstall() throws ContentException;

	void clearB1Table() throws ContentException;

	void materializeB1Table() throws ContentException;

	boolean useB1APackage() throws ContentException;

}
