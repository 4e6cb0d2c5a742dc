package com.sap.businessone.sld.sharedFolder;

import java.io.File;
import java.io.IOException;

/**
 * Contract for reaching a shared folder destination. Callers open() before file access and close()
 * afterwards.
 */
public interface SharedFolderHandler {
	File[] listFiles();
	boolean isDirectory();
	void open() throws IOException;
	boolean exists();
	boolean canRead();
	boolean canWrite();
	void createFirstChildFolder(String... subFolderName);
	void copyDirectory(SharedFolderDestination sourceDes);
	boolean deleteFile();
	void close();
	String getCanonicalPath();
	void mkdirs();
	// fetch mount path for Linux branch, or the destination URI for win box
	String getReachablePathBySLDOS();
	
}
