/*
 * Handles a shared folder on a non-Windows host by mounting it under a local directory and working
 * through that mount point. open and mkdirs mount through SharedFolderUtils and set both
 * mountedPath and the inherited file, which copyDirectory and getReachablePathBySLDOS then use.
 * close unmounts. Credentials come from the destination, so they must be filled in before open.
 */
package com.sap.businessone.sld.sharedFolder;

import com.sap.businessone.sld.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class SharedFolderHandlerLinuxImpl extends SharedFolderHandlerBase {

	/**
	 * Local mount point; null before a mount and after a clean unmount.
	 */
	private String mountedPath;

	public SharedFolderHandlerLinuxImpl(SharedFolderDestination sf) {
    	setDestination(sf);
	}


	@Override
	public void open() throws IOException {
		SharedFolderDestination sf = getDestination();
		if (sf == null || sf.getURI() == null) {
			throw new IllegalArgumentException("Destination of shared folder should be set at first");
		}
		performLinuxMount();
	}

	/**
	 * Returns false without mounting when credentials are missing, or when the mount result is
	 * null or starts with "false&". On success a slash is appended, so "/mnt/x" becomes "/mnt/x/",
	 * and file points there.
	 */
	private boolean performLinuxMount() throws IOException {
		SharedFolderDestination sf = getDestination();
		if(sf.getLoginUserName()!=null&&sf.getLoginUserPassword()!=null){
		    mountedPath = SharedFolderUtils.doMountIteratively(sf.getURI(), sf.getLoginUserName(), sf.getLoginUserPassword());
		    if (mountedPath == null || mountedPath.startsWith("false&")) {
		    	logger.warn("Linux mount command is failed for remote share folder: " + sf.getURI());
		    	return false;
			}
			if (!mountedPath.endsWith("/")) {
				mountedPath = mountedPath + "/";
			}
			file = new File(mountedPath);
		    return true;
		}
		return false;
	}
	
	private void performLinuxUnmount() {
		if(mountedPath==null){
			return;
		}
		try {
			SharedFolderUtils.doUnmount(mountedPath);
			// Cleared only after a clean unmount; on IOException the path is kept, so a later
			// close tries again.
			mountedPath = null;
		} catch (IOException e) {
			logger.error("Error on unmount " + mountedPath, e);
		}
	}



	@Override
	public void close() {
		performLinuxUnmount();
		
	}


	@Override
	public boolean deleteFile() {
		SharedFolderDestination sf = getDestination();
		if (sf == null || sf.getURI() == null) {
			throw new IllegalArgumentException("Destination of shared folder should be set at first");
		}
		
	    try {
			// Mounts again on each call and deletes through the mounted root. An exception or a
			// mount that returns false gives false.
			boolean mount = performLinuxMount();
			if(mount){
				FileUtil.deleteFile(file);
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("Eorro on deleting " + sf.getURI(), e);
			return false;
		}
		return true;
	}

	@Override
	public void copyDirectory(SharedFolderDestination sourceDes) {
		// Without source credentials nothing is copied and no error is raised.
		if(sourceDes.getLoginUserName()==null||sourceDes.getLoginUserPassword()==null){
			return;
		}
	    try {
	    	// mount source folder to a different local folder
	    	String sourceMountPath = SharedFolderUtils.doMount(sourceDes.getURI(), 
	    			sourceDes.getLoginUserName(), sourceDes.getLoginUserPassword());
	    	
	    	// The target is mountedPath, so open or mkdirs must have run first. The source mount
	    	// is released only after a successful copy; an IOException skips that step and is
	    	// rethrown as IllegalStateException.
	    	FileUtil.copyDirectory(sourceMountPath, mountedPath);
	    	SharedFolderUtils.doUnmount(sourceMountPath);
	    	
		} catch (IOException e) {
			logger.error("Error when copying directory from " + sourceDes.getURI() + 
					" to " + getDestination().getURI(), e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	@Override
	public String getCanonicalPath() {
		// Returns the remote URI, not the local mount point.
		return getDestination().getURI();
	}


	@Override
	public void mkdirs() {
		// 如果当前目录已经有了 直接返回
		if (file == null || !file.exists()) {
			// 先mount再做
			SharedFolderDestination sf = getDestination();
			// Unlike performLinuxMount, a failure here throws, and the result is stored without a
			// trailing slash being added.
			String result = SharedFolderUtils.doMountIteratively(sf.getURI(), sf.getLoginUserName(), sf.getLoginUserPassword());
			if (result == null || result.startsWith("false&")) {
				throw new RuntimeException(String.format("Can't create share dir [%s] via current Linux machine", sf.getURI()));
			}
			mountedPath = result;
			file = new File(mountedPath);
		}
		
	}


	@Override
	public String getReachablePathBySLDOS() {
		// Null until a mount succeeds.
		return this.mountedPath;
	}
}
