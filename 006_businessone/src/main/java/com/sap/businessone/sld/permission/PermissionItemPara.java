/*
 * Holds one folder permission change as an immutable value: every field is set once in the
 * constructor and has no setter, so one instance can be passed to the storage task unchanged.
 */
package com.sap.businessone.sld.permission;

/**
 * One folder permission change: the folder, the account, the access mask and inheritance flags,
 * whether the account is a group, and the command ("setAccessPermission",
 * "removeAccessPermission", ...) the storage task runs for it.
 */
public class PermissionItemPara {
  private String path;
  private String user;
  /**
   * The access mask and inheritance flags are kept as long values and passed through exactly as
   * given; nothing here checks or combines the bits.
   */
  private long permission;
  private long inheritance;
  private boolean group;
  private String command;

  public PermissionItemPara(String path, String user, long permission, long inheritance, boolean group, String command) {
    this.path = path;
    this.user = user;
    this.permission = permission;
    this.inheritance = inheritance;
    this.group = group;
    this.command = command;
  }

  public String getPath() {
    return this.path;
  }

  public String getUser() {
    return this.user;
  }

  public long getPermission() {
    return this.permission;
  }

  public long getInheritance() {
    return this.inheritance;
  }

  public boolean getGroup() {
    return this.group;
  }

  public String getCommand() {
    return this.command;
  }
}
