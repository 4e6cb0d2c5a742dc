/*
 * JSON reader event that reports a value; getValue returns null here.
 */
package com.sap.businessone.odata4j.format.json;

class JsonValueEventImpl extends JsonEventImpl implements JsonStreamReaderFactory.JsonStreamReader.JsonValueEvent {

  @Override
  public boolean isValue() {
    return true;
  }
  
  @Override
  public String getValue() {
    return null;
  }
}
