/*
 * Two wire formats, each holding the media types it accepts, and a parse method that picks one by
 * its short name.
 */
package com.sap.businessone.odata4j.format;

public enum FormatType {
  
  ATOM("application/xml","application/atom+xml"),
  JSON("application/json");

  private FormatType(String ... _mediaTypes) {
    this.mediaTypes = _mediaTypes;
  }

  public String[] getAcceptableMediaTypes() {
    return this.mediaTypes;
  }

  /**
   * Matches case-insensitively, so "JSON" and "Json" both give JSON; any other text, null
   * included, throws UnsupportedOperationException naming it.
   */
  public static FormatType parse(String format) {
    if ("json".equalsIgnoreCase(format))
      return JSON;
    else if ("atom".equalsIgnoreCase(format))
      return ATOM;
    else
      throw new UnsupportedOperationException("Unsupported format " + format);
  }

  private final String[] mediaTypes;
}
