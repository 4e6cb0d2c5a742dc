/*
 * An OObject holding one value of type V, whose EdmSimpleType carries the same V.
 */
package com.sap.businessone.odata4j.core;

import com.sap.businessone.odata4j.edm.EdmSimpleType;

public interface OSimpleObject<V> extends OObject{

  public V getValue();
  /**
   * Narrows OObject's getType so the type's parameter matches getValue's V.
   */
  @Override
  public EdmSimpleType<V> getType();
}
