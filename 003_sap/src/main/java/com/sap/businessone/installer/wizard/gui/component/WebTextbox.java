/*
 * Text input whose content is the component's bound value, exchanged through getData and setData;
 * only the editable flag, stored as "true" or "false", is serialized with it.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 网页输入框。
 */
public final class WebTextbox extends WebComponent {
  @Expose
  @SerializedName("editable")
  private String editable;

  public WebTextbox() {
    super("textbox");
    setEditable(true);
  }

  public void setText(String text) {
    setValue(text);
  }

  public String getText() {
    return getValue();
  }

  public void setEditable(boolean value) {
    this.editable = Boolean.toString(value);
  }

}
