package com.sap.businessone.odata4j.producer.inmemory;

/**
 * Scalar properties and collections are separate: names from getPropertyNames go to the property
 * methods, names from getCollectionNames to the collection methods.
 */
public interface PropertyModel {

  /**
   * Returns the value of the property for the specified entity.
   */
  Object getPropertyValue(Object entity, String propName);

  /**
   * Returns an iterable over the names of the properties in the model.
   */
  Iterable<String> getPropertyNames();

  /**
   * Returns the type of the specified property.
   */
  Class<?> getPropertyType(String propName);

  /**
   * Returns the value of a collection property for the specified entity.
   */
  Iterable<?> getCollectionValue(Object entity, String collectionName);

  /**
   * Returns an iterable over the names of the collections in the model.
   */
  Iterable<String> getCollectionNames();

  /**
   * Returns the element type of the specified collection.
   */
  Class<?> getCollectionElementType(String collectionName);
}
