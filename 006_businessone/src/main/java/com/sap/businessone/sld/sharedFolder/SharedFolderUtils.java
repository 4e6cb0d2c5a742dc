/*
 * Mounts and unmounts CIFS shares on a Linux host through bash commands run by CMDUtils, and
 * checks the form of shared-folder paths. Each mount point is made under /mnt as "sldservice" plus
 * the hex hash of the share path plus one random hex digit. Mount results follow a string
 * protocol: empty command output means success, and any output is returned prefixed with "false&",
 * which the Linux handler tests with startsWith.
 */
package com.sap.businessone.sld.sharedFolder;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.utils.CMDUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedFolderUtils {
	private static final Logger logger = LoggerFactory.getLogger(SharedFolderUtils.class);
	private static final Random RAND = new SecureRandom();
	/**
	 * nextInt(RANDNUM) yields 0 to 15, a single hex digit from 0 to f in the mount point name.
	 */
	private static final int RANDNUM = 16;
	/**
	 * The placeholders are user, password, share and mount point. Callers escape and quote the
	 * first three; the mount point is inserted unquoted.
	 */
	private static final String MOUNT_CMD_TEMPLATE = "sudo mount -t cifs -o username=\"%s\",password=\"%s\" \"%s\" %s";

	public static String doMountIteratively(String sharePath, String osUserName, String osUserPass) {
		if (osUserName == null || osUserPass == null) {
			return null;
		}
		String fullSharedirToMount = sharePath.replace("\\", "/");
		String mountPath = "/mnt/sldservice" + Integer.toHexString(fullSharedirToMount.hashCode()) + Integer.toHexString(RAND.nextInt(RANDNUM)) + "/";
		if(logger.isDebugEnabled())
			logger.debug("mount to: " + mountPath);
		String path4Split = fullSharedirToMount;
		if (fullSharedirToMount.startsWith("//")) {
			path4Split = path4Split.substring(2);
		}
		// For \\srv\share\a\b the path becomes //srv/share/a/b, the leading slashes are dropped
		// and the parts are [srv, share, a, b], so attempts start at index 3.
		String[] shrPathArray = path4Split.split("/");
		// start with the full path and walk up towards the share root
		int pathIndex = shrPathArray.length - 1;
		String mountResult = null;
		// proceed to create mount dir
		try {
			CMDUtils.runCmd(1,"bash", "-c", "mkdir " + mountPath);
			// The attempts mount //srv/share/a/b, then //srv/share/a, then //srv/share. Index 0 is
			// never tried, because the loop ends when the decremented index reaches 0.
			do {
				String tmpShrFolder = getShareFolderPath(shrPathArray, pathIndex);
				// perform mounting command
				mountResult = performMountCommand(tmpShrFolder, mountPath, osUserName, osUserPass);
				// success
				if (mountResult.isEmpty() || !mountResult.startsWith("false&")) {
					// mounted as the full path, nothing to do now
					if(pathIndex == shrPathArray.length - 1) {
						return mountPath;
					}
					// mount to subfolder of mountPath
					StringBuilder sb = new StringBuilder();
					// After //srv/share mounts at index 1, this collects "a/b/", the folders below
					// the mounted share. mkdir -p creates them on the share, and then the full
					// path is remounted.
					for (int i = pathIndex+1; i < shrPathArray.length; i++) {
						sb.append(shrPathArray[i] + "/");
					}
					// create sub folders in mountPath
					CMDUtils.runCmd(1,"bash", "-c", "cd " + mountPath + ";" + "mkdir -p \"" + escapeForDoubleQuotes(mountPath + sb.toString()) + "\"");
					// unmount
					doUnmount(mountPath);
					// remount to sub folder under the mountPath
					mountResult = performMountCommand(fullSharedirToMount, mountPath, osUserName, osUserPass);
					// A non-empty remount result is the "false&" failure string and is passed back
					// as is; an empty one means the full path is now mounted.
					if(mountResult != null && !mountResult.isEmpty()){
						return mountResult;
					}
					return mountPath; // mount success.
				}
			} while (--pathIndex > 0);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
		// Null means every attempt failed or a command threw an IOException.
		return null;
	}


	private static String performMountCommand(String shrPath, String mountPath, String osUserName, String osUserPass) {
		if (osUserName.indexOf("\\") == -1) {
		}
		String mountCmd;
		String result = null;
		try{
			mountCmd = String.format(MOUNT_CMD_TEMPLATE, escapeForDoubleQuotes(osUserName), escapeForDoubleQuotes(osUserPass), escapeForDoubleQuotes(shrPath), mountPath);
			if (logger.isDebugEnabled()) {
				logger.debug("Mount command: " + String.format(MOUNT_CMD_TEMPLATE, osUserName, "***", shrPath, mountPath));
			}
			CMDUtils.runCmd(1, "bash", "-c", "mkdir " + mountPath);
			result = CMDUtils.runCmd(2, "bash", "-c", mountCmd);
			// Any output from the mount command counts as failure. Null is returned only when an
			// IOException is thrown.
			if (!result.isEmpty()) {
				result = "false&" + result;
			}
			return result;
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}

		return null;
	}

	private static String getShareFolderPath(String[] pathArray, int maxIndex) {
		StringBuilder sb = new StringBuilder();
		sb.append("//");
		// For [srv, share, a, b] and maxIndex 1 this builds "//srv/share".
		for (int i = 0; i <= maxIndex; i++) {
			if (i == 0) {
				sb.append(pathArray[i]);
			} else {
				sb.append("/" + pathArray[i]);
			}
		}
		return sb.toString();
	}

	// escapes characters that bash still interprets inside double quotes
	private static String escapeForDoubleQuotes(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added before quotes, dollars and
		// backticks are not doubled again; a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	// user name may contains domain info
	public static String doMount(String sharePath, String osUserName, String osUserPass) throws IOException{
		if(osUserName == null || osUserPass == null){
			return null;
		}
		String mountpath = null;
		String sharedir = sharePath.replace("\\", "/");
		// Unlike doMountIteratively, only the full path is tried, once, with no walk up the path.
		mountpath = "/mnt/sldservice" + Integer.toHexString(sharedir.hashCode()) + Integer.toHexString(RAND.nextInt(RANDNUM)) + "/";
		if(logger.isDebugEnabled())
			logger.debug("mount to: " + mountpath);
		CMDUtils.runCmd(1,"bash", "-c", "mkdir " + mountpath);

		if (osUserName.indexOf("\\") == -1) {
		}
		String mountCmd = String.format(MOUNT_CMD_TEMPLATE, escapeForDoubleQuotes(osUserName), escapeForDoubleQuotes(osUserPass), escapeForDoubleQuotes(sharedir), mountpath);
		if (logger.isDebugEnabled()) {
			logger.debug("Mount command: " + String.format(MOUNT_CMD_TEMPLATE, osUserName, "***", sharedir, mountpath));
		}
		String mountResult = CMDUtils.runCmd(2,"bash", "-c", mountCmd);
		if(!mountResult.isEmpty()){
			// On failure the result packs the command output and the mount point as
			// "false&output&mountpoint".
			mountpath = "false&" + mountResult + "&" + mountpath;
			logger.error("Mount share folder fail: " + mountResult + " Command is: " + String.format(MOUNT_CMD_TEMPLATE, osUserName, "***", sharedir, mountpath));
		}
		return mountpath;
	}
	
	public static void doUnmount(String mountedPath) throws IOException{
		String result = CMDUtils.runCmd(1,"bash", "-c", "sudo umount -v "+ mountedPath);
		// The mount directory is removed only when umount prints nothing or reports "has been
		// unmounted", compared in lower case; otherwise the directory is left in place.
		if ((result == null || result.isEmpty()) || (result.toLowerCase().indexOf("has been unmounted") >= 0)) {// unmount sucess
			CMDUtils.runCmd(2,"bash", "-c", "rmdir " + mountedPath);
		}
	}


	public static boolean isWindowsPath(String path){
		if(path.startsWith("\\\\")){
			logger.debug("Remote windows share folder found: " + path);
			return true;
		}
		// Any backslash anywhere counts, so both "c:\a" and "a\b" are taken as Windows paths.
		if  ( path.indexOf(":\\", 1) > 0 || path.contains("\\") ){
			// like c:\a\path
			return true;
		}
		return false;
	}
	
	public static boolean isLinuxPath(String path){
		// Any forward slash counts, so a path with both separators, such as a\b/c, is reported as
		// both Windows and Linux.
		if(path.startsWith("/") || path.contains("/")){
			// like a/path or like /a/path
			return true;
		}
		return false;
	}

	public static void checkURI(String uri) {
		if (!isValidSharedFolderURI(uri)) {
			// Null, empty and malformed URIs all raise error code 513.
			throw new ODataServiceException(513);
		}
	}

	public static boolean isValidSharedFolderURI(String uri) {
		if (uri == null || uri.isEmpty()) {
			return false;
		}
		// The pattern needs a leading backslash, then one or more segments that each start with a
		// backslash and contain none of : ? * " < > | or /. So \\srv\share passes, while
		// //srv/share or a lone \\ fails.
		return uri.matches("^\\\\(?:\\\\[^:\\?*\"<>|/]+)+$");
	}
}
