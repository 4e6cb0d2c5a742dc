/*
 * Contract for operations on domain users, groups and nested groups, handed out per platform by
 * LDAPServiceBuilder, which calls init before returning a handler. Most operations report an int
 * status, while groupExist returns a boolean and addUser and changePassword may also throw.
 */
package com.sap.businessone.sld.ldap;

public interface LDAPServiceHandler {
	public int addUser(String userName, String newPassword) throws Exception;
	
	public int changePassword(String userName, String oldPassword, String newPassword, String domain) throws Exception;
	
	public int addGroup(String groupName);
	
	public int deleteGroup(String groupName);
	
	public boolean groupExist(String groupName);
	
	public int groupAddGroup(String groupName, String subGroupName);
	
	public int groupDeleteGroup(String groupName, String subGroupName);
	
	public int groupAddUser(String user, String groupName);

	public int groupDeleteUser(String user, String groupName);
	
	public void init();
	
	public void close();
}
