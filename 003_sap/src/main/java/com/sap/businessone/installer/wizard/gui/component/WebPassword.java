/*
 * Password input whose text is kept only in the bound value, which toJsonString never includes.
 */
package com.sap.businessone.installer.wizard.gui.component;

/**
 * 隐藏密码框控件。
 */
public final class WebPassword extends WebComponent {
  public WebPassword() {
    super("password");
  }

  public void setPassword(String value) {
    setValue(value);
  }

  public String getPassword() {
    return getValue();
  }

}
