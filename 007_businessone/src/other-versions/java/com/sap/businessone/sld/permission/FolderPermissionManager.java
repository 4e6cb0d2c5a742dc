/*
 * Changes Windows folder permissions through native methods loaded from the
 * FolderPermissionManager library. Set and grant first remove the user's existing entry and then
 * add one with the chosen access mode, mask and inheritance code. Remove only removes the entry. A
 * bare user name is qualified with the USERDOMAIN environment value, and errors are logged rather
 * than thrown.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.base.LoadLibrary;
import com.sap.businessone.sld.utils.SystemEnv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderPermissionManager extends LoadLibrary{
	private final Logger logger = LoggerFactory
			.getLogger(FolderPermissionManager.class);
		
	private static final String API_DLL = "FolderPermissionManager";
	
	/**
	 * Read once when the class loads, so later changes to the environment are not seen.
	 */
	private static String domainName=SystemEnv.getenv("USERDOMAIN");

	/**
	 * The native call receives ordinal(), so GRANT_ACCESS is 1 and SET_ACCESS is 2; reordering
	 * these constants changes what is sent.
	 */
	enum ACCESS_MODE {
		 NOT_USED_ACCESS,
		 GRANT_ACCESS,
		 SET_ACCESS,
		 DENY_ACCESS,
		 REVOKE_ACCESS,
		 SET_AUDIT_SUCCESS,
		 SET_AUDIT_FAILURE
	}
	

	public FolderPermissionManager() {
		super(new String[] { API_DLL });
	}
	
	/**
	 * synchronized serializes native calls made through the same instance.
	 */
	private synchronized native int removePermission(String folderPath, String sidFromName);
	private synchronized native int addPermission(String folderPath,long permission,long accessMode,long inheritance ,String sidFromName) ;
	
	public int setAccessPermission(String path,long permission,long inheritance,String user,boolean group){
		if(group==false&&user.indexOf("\\")==-1){
			user=domainName+"\\"+user;
		}
		int res=0;
		try{
			String temp=path;
			res = removePermission(path, user);
			res = addPermission( path, permission, ACCESS_MODE.SET_ACCESS.ordinal(), inheritance, user);
		}catch(Exception ex){
			String warn = "Error:" + ex.getMessage()+ ", when give path(" + path + ") permission to user(" + user + ")";
			logger.warn(warn);
		}
		return res;
	}
	
	/**
	 * Identical to setAccessPermission except that the add uses GRANT_ACCESS.
	 */
	public int grantAccessPermission(String path,long permission,long inheritance,String user,boolean group){
		if(group==false&&user.indexOf("\\")==-1){
			user=domainName+"\\"+user;
		}
		int res=0;
		try{
			
			String temp=path;
			res = removePermission(path, user);
			res = addPermission( path, permission, ACCESS_MODE.GRANT_ACCESS.ordinal(), inheritance, user);
		}catch(Exception ex){
			String warn = "Error:" + ex.getMessage()+ ", when give path(" + path + ") permission to user(" + user + ")";
			logger.warn(warn);
		}
		return res;
	}
	
	/**
	 * Applies the same domain qualification and returns 0 if the native call throws.
	 */
	public int removeAccessPermission(String path,String user,boolean group){
		if(group==false&&user.indexOf("\\")==-1){
			user=domainName+"\\"+user;
		}
		int res=0;
		try{
			res = removePermission(path, user);
		}catch(Exception ex){
			String warn = "Error:" + ex.getMessage()+ ", when give path(" + path + ") permission to user(" + user + ")";
			logger.warn(warn);
		}
		return res;
	}

	
	
	 /**
	  * Sets and then removes a permission with inheritance 3, the combined sub-container and
	  * object code in PermissionInherit.
	  */
	 public static void main(String[] args) {
		 FolderPermissionManager mgr=new FolderPermissionManager();
		 mgr.setAccessPermission("\\\\203.0.113.10\\ff\\dd", 270467583,3,"EXAMPLE_DOMAIN\\user01",false);
		 mgr.removeAccessPermission("\\\\203.0.113.10\\ff\\dd", "EXAMPLE_DOMAIN\\user01",false);
	}
}
