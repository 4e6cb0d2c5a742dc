/*
 * Holds a single URI string for one link.
 */
package com.sap.businessone.odata4j.format;

public interface SingleLink {

  String getUri();

}
