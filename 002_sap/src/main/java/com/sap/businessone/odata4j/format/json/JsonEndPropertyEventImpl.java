/*
 * JSON reader event that reports itself as a property end; it carries no value and no token type,
 * so both getters return null.
 */
package com.sap.businessone.odata4j.format.json;

class JsonEndPropertyEventImpl extends JsonEventImpl implements JsonStreamReaderFactory.JsonStreamReader.JsonEndPropertyEvent {

  @Override
  public boolean isEndProperty() {
    return true;
  }
  
  @Override
  public String getValue() {
    return null;
  }

  @Override
  public JsonStreamReaderFactory.JsonStreamTokenizer.JsonTokenType getValueTokenType() {
    return null;
  }


}
