/*
 * Plain push button whose text is serialized as "text"; it stays in its own solo group and has no
 * selection state of its own.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 普通按钮控件。
 */
public final class WebButton extends AbstractWebButton {
  @Expose
  @SerializedName("text")
  private String content;

  public WebButton(String text) {
    super("button");
    this.content = text;
  }

  public WebButton() {
    this("");
  }

  public String getText() {
    return content;
  }

  public void setText(String value) {
    this.content = value;
  }

}
