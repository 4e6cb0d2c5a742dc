/*
 * Read-only accessors for one entry's URI, ETag and OEntity.
 */
package com.sap.businessone.odata4j.format;

import com.sap.businessone.odata4j.core.OEntity;

public interface Entry {

  String getUri();
  String getETag();
  OEntity getEntity();

}
