/*
 * Generic contract that turns the text from a Reader into a value of type T.
 */
package com.sap.businessone.odata4j.format;

import java.io.Reader;

public interface FormatParser<T> {

  T parse(Reader reader);
}
