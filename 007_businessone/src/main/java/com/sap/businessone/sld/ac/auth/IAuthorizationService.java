/*
 * Declares how to grant a user group access to a resource and how to revoke it. A resource can be
 * named by class and integer id, by several ids with per-id parameter strings, or by an entity
 * instance. The interface also declares access checks for one or more objects and filters that
 * reduce a list of entities or a collection of ids to what the given groups may access.
 */
package com.sap.businessone.sld.ac.auth;

import com.sap.businessone.base.UserGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IAuthorizationService {

    void authorize(Class<?> clazz, int resourceId, UserGroup group,
            String params);

    void authorize(Class<?> clazz, Collection<Integer> resourceIds,
            UserGroup group, Map<Integer, String> params);
    
    void authorize(Object entity, Integer id, UserGroup group, String params);

    void unauthorize(Class<?> clazz, Integer resourceId, UserGroup group);

    void unauthorize(Class<?> clazz, Collection<Integer> resourceIds,
            UserGroup group);

    void unauthorize(Object entity, Integer id, UserGroup groupId);

    boolean hasAuthorization(Object object, UserGroup... group);

    boolean hasAuthorization(Class<?> clazz, Object id, UserGroup... groupId);

    boolean hasAuthorization(List<?> objects, UserGroup... groupId);

    <T> List<T> filter(List<T> objects, UserGroup... group);

    Collection filter(Class<?> clazz, Collection ids, UserGroup... group);

}
