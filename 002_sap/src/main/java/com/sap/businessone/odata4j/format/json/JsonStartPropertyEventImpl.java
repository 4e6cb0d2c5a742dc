/*
 * JSON reader event that reports a property start; its getName returns null.
 */
package com.sap.businessone.odata4j.format.json;

class JsonStartPropertyEventImpl extends JsonEventImpl implements JsonStreamReaderFactory.JsonStreamReader.JsonStartPropertyEvent {

  @Override
  public boolean isStartProperty() {
    return true;
  }

  @Override
  public String getName() {
    return null;
  }

}
