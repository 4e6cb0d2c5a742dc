package com.sap.odataframework.dao;

/**
 * Generic data access object interface
 * 
 * 
 * @param <T>
 */
public interface GenericDAO<T> {

    /**
     * Save the instance in the datastore
     * 
     * @param t
     *            - instance of entity
     */
    void persist(T t);

    /**
     * Reloads the instance from the datastore
     * 
     * @param t
     *            - instance of entity
     */
    void refresh(T t);

    /**
     * delete the instance in the datastore
     * 
     * @param t
     *            - instance of entity
     */
    void delete(T t);

    /**
     * merge the instance in the datastore
     * 
     * @param t
     *            - instance of entity
     */
    T merge(T t);

    /**
     * pre merge the instance in the data store
     * 
     * @param t
     */
    void preMerge(T t);

    /**
     * @param entityClass
     *            - class of entity
     * @param id
     *            - id of entity object
     * @return the found entity, or null if none exists
     */
    T find(Class<T> entityClass, Object id);

}
