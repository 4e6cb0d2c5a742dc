/*
 * Plain holder for two property names, one for title and one for summary.
 */
package com.sap.businessone.odata4j.internal;

public class FeedCustomizationMapping {
  public String titlePropName;
  public String summaryPropName;
}
