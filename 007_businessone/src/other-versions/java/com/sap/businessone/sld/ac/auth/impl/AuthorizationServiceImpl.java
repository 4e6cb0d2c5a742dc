/*
 * Records and checks which user groups may reach which entity rows, storing each grant as a
 * DataAccessAuth row keyed by resource type, resource id and group. Calls that take a class and
 * ids first load the entities with a JPQL IN query. They then delegate to the entity-level
 * authorize or unauthorize, which wraps the persist or delete in the type's optional before and
 * after event handlers. Access checks and filters run the same IN query inside actAs, which pushes
 * the given groups onto a per-thread stack and pops them afterwards. While that stack is set,
 * CurrentUserIdentityManager reports those groups, and a per-thread counter set by
 * doWithoutAccessControl makes it skip filtering.
 */
package com.sap.businessone.sld.ac.auth.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.producer.jpa.JPAMember;
import com.sap.businessone.sld.ac.AuthorizationException;
import com.sap.businessone.sld.ac.auth.IAuthorizationService;
import com.sap.businessone.sld.ac.auth.ICurrentUserIdentityManager;
import com.sap.businessone.sld.ac.meta.srv.impl.JPAEntityResolver;
import com.sap.businessone.sld.dao.impl.DataAccessAuthDaoImpl;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.odataframework.ac.auth.IAction;
import com.sap.odataframework.ac.auth.IActionWithoutReturn;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.ac.auth.IOdataAuthorizationService;
import com.sap.odataframework.ac.auth.ISuperAuthorizationService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.core4j.Enumerable;
import org.core4j.Predicate1;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationServiceImpl implements IAuthorizationService,
        ISuperAuthorizationService, IOdataAuthorizationService {

    /**
     * Used only to log failures while reading entity ids in getIdFromObject.
     */
    private static final Log LOGGER = LogFactory
            .getLog(AuthorizationServiceImpl.class);

    /**
     * Actual logic performer is {@link DataAccessAuthDaoImpl}
     */
    private DataAccessAuthDaoImpl dataAccessAuthDAO = new DataAccessAuthDaoImpl();

    /**
     * Maps an entity class to its resource type string; a null result makes authorize, unauthorize
     * and unauthorizeAllForEntity return without doing anything.
     */
    private ResourceTypeService resTAS = new ResourceTypeService();

    /**
     * To retrieve current user information, typically used for recording who
     * performed current operation
     */
    private ICurrentUserIdentityManager idManager = new CurrentUserIdentityManager();

    /**
     * Supplies entity metadata by simple class name, JPA entity types by class, and the per-class
     * authorization event handler.
     */
    private JPAEntityResolver resolver = new JPAEntityResolver();

    /**
     * Validates group ids before every grant, revoke and act-as; a missing group makes it throw
     * AuthorizationException.
     */
    private GroupChecker checker = new GroupChecker();

    private String getResourceType(Class<?> clazz) {
        String resType = resTAS.getResourceType(clazz);
        return resType;
    }

    /**
     * The group check runs first, so an unknown group throws before anything is written. Each
     * grant is stored as owner, stamped with the current time and with the current user's id as
     * updater.
     */
    private void persistAuth(int resourceId, UserGroup group, String resType) {
        checker.checkAuthorizedGroup(group.getId());
        DataAccessAuth dataAuth = new DataAccessAuth();
        dataAuth.setGrp_Id(group.getId());
        dataAuth.setResourceType(resType);
        dataAuth.setUpdateTime(new Date());
        dataAuth.setResourceId(resourceId);
        dataAuth.setIsOwner(true);
        dataAuth.setUpdateUser(idManager.getId());
        dataAccessAuthDAO.persist(dataAuth);
    }

    /**
     * A grant that does not exist is not an error: when findBy returns null, nothing is deleted.
     */
    private void removeAuth(int resourceId, UserGroup group, String resType) {
        checker.checkAuthorizedGroup(group.getId());
        DataAccessAuth auth = dataAccessAuthDAO.findBy(resType, resourceId,
                group.getId());
        if (auth != null) {
            dataAccessAuthDAO.delete(auth);
        }
    }

    /**
     * Fills {0} with the id attribute, {1} with the class's simple name as the JPQL entity name,
     * and {2} with the comma-joined ids. Example: idName "id", class Order and ids [3, 7] give
     * "SELECT E1 FROM Order E1 WHERE E1.id IN (3,7)".
     */
    private List<?> getObjectsById(Class<?> clazz, final String idName,
            Collection<Integer> ids) {
        EntityManager em = JPASession.currentEntityManager();

        final String queryString = MessageFormat.format(
                "SELECT E1 FROM {1} E1 WHERE E1.{0} IN ({2})", idName,
                clazz.getSimpleName(), StringUtils.join(ids, ","));
        TypedQuery<?> query = em.createQuery(queryString,
                (Class<? extends Object>) clazz);
        List<?> authorizedObjects = query.getResultList();
        return authorizedObjects;
    }

    /**
     * Classes the resolver does not know are skipped silently. An id with no row throws. Otherwise
     * the loaded entity is passed on, so event handlers receive the real object.
     */
    @Override
    public void authorize(Class<?> clazz, final int resourceId, UserGroup group, final String params) {
        String simpleName = clazz.getSimpleName();
        EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
        if (typeInfo == null) {
            return;
        }
        List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(),
                Arrays.asList(resourceId));
        if (authorizedObjects == null || authorizedObjects.size() == 0) {
            throw new AuthorizationException(
                    "Unable to find out resource {0} with id {1}", clazz,
                    resourceId);
        }
        authorize(authorizedObjects.get(0), resourceId, group, params);
    }

    @Override
    public void authorize(Class<?> clazz, Collection<Integer> resourceIds,
            UserGroup group, Map<Integer, String> params) {
        String simpleName = clazz.getSimpleName();
        EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
        if (typeInfo == null) {
            return;
        }
        List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(),
                resourceIds);
        // Match is judged by count, so duplicate ids throw: [5, 5] loads one row against a size of
        // 2.
        if (authorizedObjects == null
                || authorizedObjects.size() != resourceIds.size()) {
            throw new AuthorizationException(
                    "Unable to find out resource {0} with id {1}", clazz,
                    resourceIds);
        }
        // Ids are read back from the loaded entities rather than taken from resourceIds, because
        // the query's result order need not match the input order; this keeps each entity paired
        // with its own id and param.
        List<Object> idFromObject = getIdFromObject(authorizedObjects);
        for (int i = 0; i < idFromObject.size(); i++) {
            // The cast requires the entity's id attribute to hold an Integer; any other type
            // throws ClassCastException.
            Integer id = (Integer) idFromObject.get(i);
            String param = null;
            // With a null params map, every entity is authorized with a null param.
            if (null != params)
                param = params.get(id);
            authorize(authorizedObjects.get(i), id, group, param);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void authorize(Object entity, Integer id, UserGroup group, String params) {
        Class<?> clazz = entity.getClass();
        String resType = getResourceType(clazz);
        if (resType == null) {
            return;
        }
        IAuthorizationEvent handler = resolver.getAuthorizationEventHandler(clazz);
        if (handler != null) {
            ((IAuthorizationEvent) handler).beforeAuthorize(entity,
                    group.getId(), params);
        }
        persistAuth(id, group, resType);
        if (handler != null) {
            ((IAuthorizationEvent) handler).afterAuthorize(entity,
                    group.getId(), params);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void unauthorize(Object entity, Integer id, UserGroup group) {
        Class<?> clazz = entity.getClass();
        String resType = getResourceType(clazz);
        if (resType == null) {
            return;
        }
        IAuthorizationEvent handler = resolver.getAuthorizationEventHandler(clazz);
        if (handler != null) {
            ((IAuthorizationEvent) handler).beforeUnauthorize(entity, group.getId());
        }
        removeAuth(id, group, resType);
        if (handler != null) {
            ((IAuthorizationEvent) handler).afterUnauthorize(entity, group.getId());
        }
    }

    @Override
    public void unauthorize(Class<?> clazz, final Integer resourceId, UserGroup group) {
        String simpleName = clazz.getSimpleName();
        EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
        if (typeInfo == null) {
            return;
        }
        List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(),
                Arrays.asList(resourceId));
        if (authorizedObjects == null || authorizedObjects.size() == 0) {
            throw new AuthorizationException(
                    "Unable to find out resource {0} with id {1}", clazz,
                    resourceId);
        }
        unauthorize(authorizedObjects.get(0), resourceId, group);
    }

    @Override
    public void unauthorize(Class<?> clazz, final Collection<Integer> resourceIds,
            UserGroup group) {
        String simpleName = clazz.getSimpleName();
        EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
        if (typeInfo == null) {
            return;
        }
        List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(),
                resourceIds);
        // The count comparison works as in the batch authorize, so duplicate or missing ids throw
        // before any grant is removed.
        if (authorizedObjects == null
                || authorizedObjects.size() != resourceIds.size()) {
            throw new AuthorizationException(
                    "Unable to find out resource {0} with id {1}", clazz,
                    resourceIds);
        }
        List<Object> idFromObject = getIdFromObject(authorizedObjects);
        for (int i = 0; i < idFromObject.size(); i++) {
            unauthorize(authorizedObjects.get(i), (Integer) idFromObject.get(i),
                    group);
        }
    }

    @Override
    public boolean hasAuthorization(final Object object, UserGroup... group) {
        if (object == null) {
            return true;
        }
        EntityTypeInfo entityInfo = resolver.getEntityByClassname(object
                .getClass().getSimpleName());
        if (entityInfo == null) {
            return true;
        }
        List<Object> ids = getIdFromObject(Arrays.asList(object));
        if (ids.size() < 1) {
            return true;
        }
        String idName = entityInfo.getIdName();
        final Collection<?> result = getAuthorizedObjects(object.getClass(),
                idName, ids, group);
        if (result.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasAuthorization(Class<?> clazz, Object id,
            UserGroup... group) {
        String simpleName = clazz.getSimpleName();
        EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
        // An unknown class or a null id counts as allowed without any query.
        if (typeInfo == null || id == null) {
            return true;
        }
        Collection<?> result = getAuthorizedObjects(clazz, typeInfo.getIdName(),
                Arrays.asList(id), group);
        if (result.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasAuthorization(List<?> objects, UserGroup... group) {
        if (objects.isEmpty()) {
            return true;
        }
        // element type of the list, taken from its first entry
        Class<?> componentType = objects.get(0).getClass();
        String className = componentType.getSimpleName();
        EntityTypeInfo entityInfo = resolver.getEntityByClassname(className);
        if (entityInfo == null) {
            return true;
        }
        List<Object> ids = getIdFromObject(objects);
        // Fewer ids than objects means some ids could not be read, and that case counts as
        // allowed.
        if (ids.size() < objects.size()) {
            return true;
        }
        Collection<?> result = getAuthorizedObjects(componentType,
                entityInfo.getIdName(), ids, group);
        if (result.size() == objects.size()) {
            return true;
        }
        return false;
    }

    /**
     * Reads each entity's JPA id through JPAMember, using the first element's class for all of
     * them. Returns an empty list for empty input, an unknown JPA type, or no id attribute. On an
     * exception it logs and returns the ids read so far, so callers compare sizes to notice.
     */
    private List<Object> getIdFromObject(List<?> objects) {
        List<Object> result = new ArrayList<Object>();
        if (objects.size() == 0) {
            return result;
        }
        Class<?> componentType = objects.get(0).getClass();

        EntityType et = resolver.getJPAEntityTypeByClass(componentType);
        if (et == null) {
            return result;
        }
        SingularAttribute idAttribute = (SingularAttribute) getIdAttribute(et);
        if (idAttribute == null) {
            return result;
        }
        try {
            for (Object object : objects) {
                Object id = JPAMember.create(idAttribute, object).get();
                result.add(id);
            }
        } catch (Exception e) {
            LOGGER.error("Error occrus during getting object id", e);
        }
        return result;
    }

    /**
     * Returns the first singular attribute flagged as an id, or null when none is flagged.
     */
    private <X> SingularAttribute<? super X, ?> getIdAttribute(EntityType<X> et) {
        return Enumerable.create(et.getSingularAttributes()).firstOrNull(
                new Predicate1<SingularAttribute<? super X, ?>>() {

                    @Override
                    public boolean apply(SingularAttribute<? super X, ?> input) {
                        return input.isId();
                    }
                });
    }

    /**
     * actAs validates and pushes the groups before the action runs. So zero groups or an unknown
     * group throws even when ids is empty, and an empty ids list returns an empty result without a
     * query.
     */
    private List<?> getAuthorizedObjects(final Class<?> clazz, final String idName,
            final List<Object> ids, UserGroup... group) {
        List<Integer> groupIds = new ArrayList<Integer>();
        for (UserGroup userGroup : group) {
            groupIds.add((Integer) userGroup.getId());
        }
        return actAs(new IAction<List<?>>() {

             @Override
             public List<?> excute() {
                 if (ids.isEmpty()) {
                     return new ArrayList<Object>();
                 }
                 EntityManager em = JPASession.currentEntityManager();

                 final String queryString = MessageFormat
                         .format("SELECT E1 FROM {1} E1 WHERE E1.{0} IN ({2})",
                                 idName, clazz.getSimpleName(),
                                 StringUtils.join(ids, ","));
                 TypedQuery<?> query = em.createQuery(queryString,
                         (Class<? extends Object>) clazz);
                 List<?> resultList = query.getResultList();
                 return resultList;
             }
         }, (Integer[]) groupIds.toArray(new Integer[0]));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T> List<T> filter(List<T> objects, UserGroup... group) {
        if (objects.isEmpty()) {
            return objects;
        }
        Class<?> componentType = objects.get(0).getClass();
        EntityTypeInfo entityInfo = resolver.getEntityByClassname(componentType
                .getSimpleName());
        if (entityInfo == null) {
            return objects;
        }
        String idName = entityInfo.getIdName();
        List<Object> ids = getIdFromObject(objects);
        return (List<T>) getAuthorizedObjects(componentType, idName, ids, group);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Collection filter(Class<?> clazz, Collection ids, UserGroup... group) {
        EntityTypeInfo entityInfo = resolver.getEntityByClassname(clazz
                .getSimpleName());
        if (entityInfo == null) {
            return ids;
        }
        String idName = entityInfo.getIdName();
        List<?> result = getAuthorizedObjects(clazz, idName, new ArrayList<Object>(ids),
                group);
        return getIdFromObject(result);
    }

    /**
     * Raises the per-thread bypass counter and lowers it in finally. With nested calls the count
     * goes from 1 to 2 and back to 1, so bypass stays on until the outermost call ends.
     */
    public  <T> T doWithoutAccessControl(IAction<T> action) {
        try {
            BypassAccessControlHolder.setBypassAccessControl();
            return (T) action.excute();
        } finally {
            BypassAccessControlHolder.cancelByPassAccessControl();
        }
    }

    public void doWithoutAccessControl(IActionWithoutReturn action) {
        try {
            BypassAccessControlHolder.setBypassAccessControl();
            action.execute();
        } finally {
            BypassAccessControlHolder.cancelByPassAccessControl();
        }
    }

    /**
     * These protected setters replace the collaborators created in the field initializers.
     */
    protected void setDataAccessAuthDaoImpl(DataAccessAuthDaoImpl o) {
        this.dataAccessAuthDAO = o;
    }

    protected void setGroupChecker(GroupChecker checker) {
        this.checker = checker;
    }

    protected void setResourceTypeAnnotationService(ResourceTypeService o) {
        this.resTAS = o;
    }

    protected void setIdManager(ICurrentUserIdentityManager idManager) {
        this.idManager = idManager;
    }

    @SuppressWarnings("unchecked")
    public <T> T actAs(IAction<T> action, Integer... groupId) {
        boolean act = false;
        try {
            actAs(groupId);
            act = true;
            return (T) action.excute();
        } finally {
            if (act)
                cancelActAs();
        }
    }

    public void actAs(IActionWithoutReturn action, Integer... groupId) {
        boolean act = false;
        try {
            actAs(groupId);
            act = true;
            action.execute();
        } finally {
            if (act)
                cancelActAs();
        }
    }

    @Override
    public void actAs(Integer... groupId) {
        List<Grp> authorized = checker.checkAuthorizedGroup(groupId);
        List<UserGroup> allGroups = new ArrayList<UserGroup>();
        for (Grp group : authorized) {
            allGroups.add(new UserGroup(group));
        }
        ActAsHolder.setActAs(allGroups);
    }

    @Override
    public void cancelActAs() {
        ActAsHolder.cancelActAs();
    }

    @Override
    public boolean isActingAs() {
        return ActAsHolder.isActingAs();
    }

    /**
     * Holds a per-thread nesting count for bypass; null means the thread never set it.
     */
    static class BypassAccessControlHolder {
        private static ThreadLocal<Integer> bypassAccessControl = new ThreadLocal<Integer>();

        private static void setBypassAccessControl() {
            Integer stack = bypassAccessControl.get();
            if (stack == null) {
                stack = new Integer(0);
            }
            bypassAccessControl.set(stack + 1);
        }

        /**
         * Does nothing when this thread never set the counter.
         */
        private static void cancelByPassAccessControl() {
            Integer stack = bypassAccessControl.get();
            if (stack != null) {
                bypassAccessControl.set(stack - 1);
            }
        }

        public static boolean isBypassAccessControl() {
            Integer stack = bypassAccessControl.get();
            if (stack == null) {
                return false;
            } else {
                return stack > 0;
            }
        }
    }

    /**
     * Holds a per-thread stack of group collections whose top entry is the active act-as identity;
     * nested actAs calls shadow the outer groups and restore them when popped.
     */
    static class ActAsHolder {
        private static ThreadLocal<Stack<Collection<UserGroup>>> newGroups = new ThreadLocal<Stack<Collection<UserGroup>>>();

        /**
         * An empty group collection on top of the stack counts as not acting.
         */
        public static boolean isActingAs() {
            return newGroups.get() == null || newGroups.get().isEmpty() ? false
                    : !newGroups.get().peek().isEmpty();
        }

        private static void setActAs(Collection<UserGroup> groups) {
            Stack<Collection<UserGroup>> stack = null;
            if (newGroups.get() == null) {
                stack = new Stack<Collection<UserGroup>>();
                newGroups.set(stack);
            }
            stack = newGroups.get();
            stack.push(groups);
        }

        /**
         * On an unset or empty stack this only ensures a stack exists; nothing is popped.
         */
        private static void cancelActAs() {
            Stack<Collection<UserGroup>> stack = null;
            if (newGroups.get() == null) {
                stack = new Stack<Collection<UserGroup>>();
                newGroups.set(stack);
            } else {
                stack = newGroups.get();
                if (!stack.empty()) {
                    stack.pop();
                }
            }
        }

        /**
         * Returns null when nothing is pushed, so callers test isActingAs first.
         */
        public static Collection<UserGroup> getActAsGroups() {
            Stack<Collection<UserGroup>> stack = null;
            if (newGroups.get() == null) {
                stack = new Stack<Collection<UserGroup>>();
                newGroups.set(stack);
                return null;
            }
            stack = newGroups.get();
            if (!stack.empty()) {
                return stack.peek();
            }
            return null;
        }
    }

    /**
     * Returns the values unchanged when they are null or empty, or when the identity manager says
     * to pass over enhancement. Otherwise they are filtered against the current groups, which are
     * the act-as groups while acting.
     */
    public Collection<?> filterByAuthorization(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return values;
        }
        if (idManager.shouldPassOverEnhancement()) {
            return values;
        }
        return filter(new ArrayList<Object>(values), idManager.getCurrentUserGroups()
                .toArray(new UserGroup[0]));
    }

    /**
     * Returns null, rather than throwing, when the current groups lack access to the value.
     */
    public Object filterByAuthorization(Object value) {
        if (value == null) {
            return value;
        }
        if (idManager.shouldPassOverEnhancement()) {
            return value;
        }
        if (hasAuthorization(value, idManager.getCurrentUserGroups().toArray(
                new UserGroup[0]))) {
            return value;
        }
        return null;

    }

    /**
     * Grants the current user's primary group access to the entity. Nothing happens when
     * enhancement is passed over or no id can be read.
     */
    public void authorize(Object entity) {
        if (idManager.shouldPassOverEnhancement()) {
            return;
        }
        List<Object> ids = getIdFromObject(Arrays.asList(entity));
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Integer id = (Integer) ids.get(0);
        authorize(entity, id, idManager.getPrimaryGroup(), null);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void unauthorizeAllForEntity(Object entity) {
        Class<?> clazz = entity.getClass();
        String resType = getResourceType(clazz);
        if (resType == null) {
            return;
        }
        List<Object> ids = getIdFromObject(Arrays.asList(entity));
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Integer id = (Integer) ids.get(0);

        IAuthorizationEvent handler = resolver.getAuthorizationEventHandler(clazz);
        if (handler != null) {
            ((IAuthorizationEvent) handler).beforeUnauthorize(entity,
                    idManager.getPrimaryGroup().getId());
        }
        dataAccessAuthDAO.removeAllByEntity(resType, id);
        if (handler != null) {
            ((IAuthorizationEvent) handler).afterUnauthorize(entity,
                    idManager.getPrimaryGroup().getId());
        }
    }
}
