/*
 * Handles a shared folder that this process does not reach itself. Creating, copying and deleting
 * are sent as commands through FolderManager. Every local probe answers false or null, and open,
 * close and mkdirs do nothing.
 */
package com.sap.businessone.sld.sharedFolder;

import java.io.File;
import java.io.IOException;

public class SharedFolderHandlerRemoteAgentImpl implements SharedFolderHandler {
	protected SharedFolderDestination sfDes;


	public SharedFolderHandlerRemoteAgentImpl(SharedFolderDestination sf){
		this.sfDes = sf;
	}

	@Override
	public File[] listFiles() {
		// isDirectory always returns false, so there is nothing to list
		return null;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public void open() throws IOException {

	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public boolean canRead() {
		return false;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public void createFirstChildFolder(String... subFolderName) {
		String rootUri = sfDes.getURI();
		FolderManager.createFirstChildFolder(rootUri, subFolderName);
	}

	@Override
	public void copyDirectory(SharedFolderDestination sourceDes) {
		FolderManager.copyDirectory(sourceDes.getURI(), this.sfDes.getURI());
	}

	@Override
	public boolean deleteFile() {
		String rootUri = sfDes.getURI();
		FolderManager.deleteFolder(rootUri);
		// FolderManager throws on any reply that does not start with "success", so reaching this
		// line means the delete was reported as done.
		return true;
	}

	@Override
	public void close() {

	}


	@Override
	public String getCanonicalPath() {
		// The remote URI is returned unchanged, as there is no local path.
		return sfDes.getURI();
	}

	@Override
	public void mkdirs() {
		//do nothing here
	}


	@Override
	public String getReachablePathBySLDOS() {
		return null;
	}


}
