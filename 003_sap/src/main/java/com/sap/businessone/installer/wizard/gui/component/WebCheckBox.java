/*
 * Check box whose checked state is held by its button group, so several of them placed in one
 * WebButtonGroup behave like radio buttons; on its own it sits in a solo group.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 复选框功能控件。
 */
public final class WebCheckBox extends AbstractWebButton {
  @Expose
  @SerializedName("text")
  private String content;

  public WebCheckBox(String text) {
    super("checkbox");
    this.content = text;
    updateStyle("vertical-align", "middle");
  }

  public WebCheckBox() {
    this("");
  }

  public boolean isSelected() {
    return getGroup().isSelected(this);
  }

  public void setSelected(boolean value) {
    getGroup().setSelected(this, value);
  }

  public String getText() {
    return content;
  }

  public void setText(String value) {
    this.content = value;
  }

}
