/*
 * Base for buttons that share mutually exclusive selection through a WebButtonGroup and carry an
 * action command; each button starts in a solo group, which setGroup replaces when a shared group
 * is built around it.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * 所有按钮的抽象基类，所有按钮共享以下特性：<br>
 * 1、按钮通过单选组单选功能互斥；<br>
 * 2、按钮可以设置点击动作名称。
 */
public abstract class AbstractWebButton extends WebComponent {
  @Expose
  @SerializedName("group")
  private String groupId;
  private WebButtonGroup group;
  private String actionCommand = "";

  public AbstractWebButton(String type) {
    super(type);
    this.group = WebButtonGroup.create(this);
    // This overwrites the solo group's id that create just set through setGroup, so the serialized
    // group stays empty until a shared group is assigned.
    this.groupId = "";
  }

  final void setGroup(WebButtonGroup btnGroup) {
    this.group = Objects.requireNonNull(btnGroup);
    this.groupId = group.getId();
  }

  final WebButtonGroup getGroup() {
    return group;
  }

  public final String getActionCommand() {
    return actionCommand;
  }

  public final void setActionCommand(String command) {
    this.actionCommand = command;
  }

}
