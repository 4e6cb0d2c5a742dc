/*
 * Base for handlers that work on a local java.io.File: subclasses set the destination and assign
 * file, and the probes here read that file.
 */
package com.sap.businessone.sld.sharedFolder;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SharedFolderHandlerBase implements SharedFolderHandler {
	protected static final Logger  logger = LoggerFactory.getLogger(SharedFolderHandlerBase.class);

	protected  SharedFolderDestination sfDes;
	protected File file;
	
	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean canRead() {
		return file.canRead();
	}

	@Override
	public boolean canWrite() {
		return file.canWrite();
	}

	@Override
	public File[] listFiles() {
		// With no file there is nothing to list, so null is returned rather than an empty array.
		if (file == null) {
			return null;
		}
		return file.listFiles();
	}

	@Override
	public boolean exists() {
		return file != null && file.exists();
	}

	@Override
	public void createFirstChildFolder(String... subFolderName) {
		try {
			File tmpFile;
			for (String subFolder : subFolderName) {
				// Each name is made one level under file with mkdir, so a false result is ignored
				// and any exception is logged and swallowed.
				tmpFile = new File(file, subFolder);
				if (!tmpFile.exists()) {
					tmpFile.mkdir();
				}
			}
		} catch (Exception e) {
			logger.error("Can't create sub folder " + Arrays.toString(subFolderName), e);
		}
		
	}


	void setDestination(SharedFolderDestination sfDes){
		this.sfDes = sfDes;
	}
	
	SharedFolderDestination getDestination() {
		return this.sfDes;
	}

}
