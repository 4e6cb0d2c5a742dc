/*
 * Four constants, NONE, OBJECT, ARRAY and PROPERTY, visible only within this package.
 */
package com.sap.businessone.odata4j.format.json;

enum ReaderState {
  NONE,
  OBJECT,
  ARRAY,
  PROPERTY
}
