/*
 * Hyperlink component whose display text is serialized as "text"; this class lets the text be
 * changed but not read back.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 网页超链接控件。
 */
public final class WebHyperlink extends WebComponent {
  @Expose
  @SerializedName("text")
  private String content;

  public WebHyperlink(String content) {
    super("hyperlink");
    this.content = content;
  }

  public WebHyperlink() {
    this("");
  }

  public void setText(String value) {
    this.content = value;
  }

}
