/*
 * Static text component that serializes its text as "text".
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * 页面文字控件。
 */
public final class WebLabel extends WebComponent {
  @Expose
  @SerializedName("text")
  private String content;

  public WebLabel(String content) {
    super("label");
    this.content = Objects.requireNonNull(content);
  }

  public WebLabel(Object strSource) {
    // The argument and its toString result must both be non-null, otherwise NullPointerException
    // is thrown; setText, unlike the constructors, does not check for null.
    this(Objects.requireNonNull(strSource.toString()));
  }

  public WebLabel() {
    this("");
  }

  public void setText(String value) {
    this.content = value;
  }

}
