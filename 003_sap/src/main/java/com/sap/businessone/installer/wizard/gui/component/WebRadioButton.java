/*
 * Radio button whose checked state lives in its WebButtonGroup; until a shared group is built
 * around it, it sits in a solo group, so selecting it never clears another button.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * 单选或模拟单选控件。
 */
public final class WebRadioButton extends AbstractWebButton {
  @Expose
  @SerializedName("text")
  private String content;

  public WebRadioButton(String text) {
    super("radio");
    this.content = Objects.requireNonNull(text);
  }

  public WebRadioButton() {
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
