/*
 * Handles a shared folder on Windows by using its URI directly as a java.io.File path, with no
 * mounting. open sets the inherited file and close clears it. getCanonicalPath and mkdirs read
 * that file, so they need open first. copyDirectory and deleteFile build their files from the URIs
 * on each call.
 */
package com.sap.businessone.sld.sharedFolder;

import com.sap.businessone.sld.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class SharedFolderHandlerWinImpl extends SharedFolderHandlerBase {
	public SharedFolderHandlerWinImpl(SharedFolderDestination sf){
    	setDestination(sf);
	}

	@Override
	public void open() throws IOException {
		SharedFolderDestination sf = getDestination();
		if (sf == null || sf.getURI() == null) {
			throw new IllegalArgumentException("Destination of shared folder should be set at first");
		}
		file = new File(sf.getURI());
	}
	
	@Override
	public void close() {
		file = null;
	}

	@Override
	public void copyDirectory(SharedFolderDestination sourceDes) {
		try {
			FileUtil.copyDirectory(new File(sourceDes.getURI()), new File(getDestination().getURI()));
		} catch (IOException e) {
			logger.error(String.format("Failure on copying from %s to %s", sourceDes.getURI(), getDestination().getURI()), e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean deleteFile() {
		try {
			FileUtil.deleteFile(new File(getDestination().getURI()));
			return true;
		} catch (Exception e) {
			// Any exception during the delete is logged and reported as false.
			logger.error(String.format("Failure on deleting files under %s", getDestination().getURI()), e);
		}
		return false;
	}


	@Override
	public String getCanonicalPath() {
		String path = "";
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			// On an IOException the failure is logged and the empty string is returned.
			logger.error("Error when get CanonicalPath for path: " + file.getPath());
		}
		return path;
	}

	@Override
	public void mkdirs() {
		if (!file.exists()) {
			file.mkdirs();
		}
		
	}

	@Override
	public String getReachablePathBySLDOS() {
		String path =  getDestination().getURI();
		// A trailing backslash is added once, so \\srv\share becomes \\srv\share\ and a path that
		// already ends in one is unchanged.
		if(!path.endsWith("\\")){
			path += "\\";
		}
		return path;
	}
}
