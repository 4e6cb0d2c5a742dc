package com.sap.odataframework.ac.auth;

/**
 * Hooks around changing a user group's access to an entity of type T. The authorize pair passes
 * "add" or "remove" in addOrRemove. The unauthorize pair has no such argument and covers deletion.
 */
public interface IAuthorizationEvent<T> {
    
    /**
     * Before authorize a entity.
     * 
     * @param obj
     *            The incoming entity
     * @param groupId
     *            the int id of a user group
     * @param addOrRemove
     *            the value "add" or "remove"
     */
    public void beforeAuthorize(T obj, Integer groupId, String addOrRemove);

    /**
     * After authorize a entity, usually this for add situation and this for sub list
     * 
     * @param obj
     *            The incoming entity
     * @param groupId
     *            the int id of a user group
     * @param addOrRemove
     *            the value "add" or "remove"
     */
    public void afterAuthorize(T obj, Integer groupId, String addOrRemove);

    /**
     * Before removing an entity, usually this for delete operation 
     * also this for delete from list for navigation property
     * @param obj
     *            The incoming entity
     * @param groupId
     *            the int id of a user group
     */
    public void beforeUnauthorize(T obj, Integer groupId);
    
    /**
     * After removing an entity, usually this for delete operation 
     * @param obj
     *            The incoming entity
     * @param groupId
     *           the int id of a user group
     */
    public void afterUnauthorize(T obj, Integer groupId);
}
