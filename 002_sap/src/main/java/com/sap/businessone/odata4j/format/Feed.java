/*
 * Exposes the string from getNext and the feed's entries as an Iterable of Entry.
 */
package com.sap.businessone.odata4j.format;

public interface Feed {

  String getNext();
  Iterable<Entry> getEntries();
}
