package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.jpa.EntityManagerProxy;
import com.sap.businessone.odata4j.jpa.EntityState;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.businessone.sld.constants.Role;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.enums.CommandType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ODATA an entity resource access
 * 
 * Supports read, insert, update, delete and other types of data access permissions
 * 
 *
 */
public class EntityAccessmanager extends ResourceAccessManager {

    private static final Logger log = LoggerFactory.getLogger(EntityAccessmanager.class);
    private ODataService oDataService;

    /** Entity set names or EntityPermissItem objects to be checked */
    private Set entityQ = new HashSet();
    /** Error code with the arguments of its message */
    private Map<Integer, LinkedList> errorMap = new HashMap<Integer, LinkedList>();
    /** Entity operation to perform */
    private CommandType cmdType;

    /**
     * Verify that user has permission for operate entities
     * 
     * @param _context Store index query details
     * @param before Before execution (true);
     * After execution (false)
     */
    @Override
    public void checkPermission(CommandContext _context, boolean before) throws ODataServiceException {
        // entityQ and errorMap keep their contents between calls on the same instance. Nothing in
        // this method clears them.
        oDataService = _context.getMetadata().getODataService();
        cmdType = _context.getCommandType();
        List<Integer> roleList = cUser.getRolesForCurrentUser();
        if (CollectionUtils.isEmpty(roleList)) {
            // A user with no roles is refused with code 4008 before anything is assembled.
            throw new ODataServiceException(4008);
        }
        EntityContext context = null;
        // For any other CommandContext, context stays null, yet both branches below use it. This
        // method therefore expects an EntityContext.
        if (_context instanceof EntityContext) {
            context = (EntityContext) _context;
        }
        if (before) {
            // Assembly Entity for Check Permission
            Class<?> classz = context.getJPAEntityType().getJavaType();
            List<String> navPropList = new ArrayList<String>();
            if (StringUtils.isNotEmpty(context.getNavProp())) {
                navPropList.add(context.getNavProp());
            }
            if (context.getQueryInfo() != null) {
                QueryInfo info = context.getQueryInfo();
                List<EntitySimpleProperty> expandList = info.expand;
                for (EntitySimpleProperty prop : expandList) {
                    navPropList.add(prop.getPropertyName());
                }
            }
            assemblyEntity(classz, navPropList);
        } else {
            // Assembly Entity for Check Permission
            if (context.getEntity() != null && context.getJpaEntity() != null) {
                EntityManager em = context.getEntityManager();
                // Outside an active transaction the after-execution check is skipped entirely,
                // including doCheck.
                if (!em.getTransaction().isActive()) {
                    return;
                }
                Object jpaEntity = context.getJpaEntity();
                assemblyEntity(jpaEntity, em);
            }
        }
        doCheck(roleList);
    }

    /**
     * Authority check
     * 
     * @param roleList A collection of roles assigned to a user
     */
    private void doCheck(List<Integer> roleList) {
        // An empty queue means there is nothing to check, and the request passes.
        if (CollectionUtils.isEmpty(entityQ)) {
            return;
        }
        boolean ispass = false;
        Iterator<EntityPermissItem> ite = entityQ.iterator();
        while (ite.hasNext()) {
            boolean entityResult = false;
            Object item = ite.next();
            // Every queued item must be allowed by at least one of the user's roles. The first
            // item that no role allows ends the loop.
            for (Integer roleId : roleList) {
                entityResult = getPermByRoleId(roleId, item);
                if (entityResult) {
                    break;
                }
            }
            if (!entityResult) {
                ispass = false;
                break;
            }
            ispass = true;
        }
        if (!ispass && errorMap.size() > 0) {
            // When the first role is 3, the request URI is logged and code 200 is thrown. In every
            // other case, code 315 is thrown with the entity and the operation.
            if (!roleList.get(0).equals(Role.ANONYMOUS_USER)) {
                Integer errorCode = null;
                Object[] args = null;
                // errorMap only ever holds key 315, so this loop ends with that code and the
                // arguments of the last recorded failure.
                Iterator<Map.Entry<Integer, LinkedList>> ite1 = errorMap.entrySet().iterator();
                while (ite1.hasNext()) {
                    Map.Entry<Integer, LinkedList> paramEntry = ite1.next();
                    errorCode = paramEntry.getKey();
                    args = paramEntry.getValue().toArray();
                }
                StringBuilder message = new StringBuilder();
                for (Object s : args) {
                    message.append(s);
                    message.append(" ");
                }
                log.warn("not authorized to access entities " + message);
                throw new ODataServiceException(errorCode.intValue(), args);
            } else {
                log.warn("not authorized to access "
                        + WebContext.getHttpServletRequest().getRequestURI());
                throw new ODataServiceException(200);
            }
        }
    }

    /**
     * Check the user has permission to operation resource
     * 
     * @param roleId Role id
     * @param obj An entity that requires permission to operate
     * @return Authentication results
     */
    private boolean getPermByRoleId(int roleId, Object obj) {
        String entitySetName = null;
        String curropt = null;

        // Items queued after execution carry a JPA state, and the operation comes from that state.
        // Plain set names take the command's operation instead.
        if (obj instanceof EntityPermissItem) {
            EntityPermissItem item = (EntityPermissItem) obj;
            EntityState sm = item.getSm();
            entitySetName = item.getEntitySetName();
            curropt = getOperationByJPAStateManager(sm);
        } else if (obj instanceof String) {
            entitySetName = (String) obj;
            curropt = cmdType.getOperation();
        }

        if (log.isInfoEnabled()) {
            log.info("RoleId = [" + roleId + "] ,EntityName = [" + entitySetName + "] ,Operation = ["
                    + curropt + "]");
        }
        // check permission
        boolean result = checkPerm(roleId, entitySetName, curropt);
        if (log.isInfoEnabled()) {
            log.info("Check permission Result:" + result);
        }

        if (!result) {
            LinkedList<String> argList = new LinkedList<String>();
            argList.add(entitySetName);
            // This turns the operation letter into the word shown in error 315. Any other letter
            // leaves only the set name in the arguments.
            if (curropt.equals("RA")) {
                argList.add("Retrieve");
            } else if (curropt.equals("C")) {
                argList.add("Create");
            } else if (curropt.equals("U")) {
                argList.add("Update");
            } else if (curropt.equals("D")) {
                argList.add("Delete");
            }
            // Key 315 is overwritten on each failure, so only the last failed set and operation
            // are reported.
            errorMap.put(315, argList);
        }
        return result;
    }

    /**
     * Check permission
     * Check the authorization of the role for operating the Entity
     * 
     * @param roleId Role id
     * @param entitySetName entityName
     * @param curropt operation
     * @return Authentication results
     */
    private boolean checkPerm(int roleId, String entitySetName, String curropt) {
        // A role with no entry, or with no entry for this set, has no permission at all.
        if (!entityPermMap.containsKey(roleId)) {
            log.info("The roleId not find in EntityPermMap;roleId =  " + roleId);
            return false;
        }
        Map<String, String> entityMap = entityPermMap.get(roleId);
        if (!entityMap.containsKey(entitySetName)) {
            if (log.isInfoEnabled()) {
                log.info("The resource [" + entitySetName + "] not in PermissionItem Table roleId = "
                        + roleId);
            }

            return false;
        }
        String permOpt = entityMap.get(entitySetName);
        // permOpt is a string of operation letters, and the test is a substring search. For
        // example, "RAC" allows "RA" and "C" but not "U".
        if (permOpt.indexOf(curropt) > -1) {
            return true;
        }
        return false;
    }

    /**
     * Convert JPA Behavior Definition
     * 
     * @param sm JPA Behavior Definition
     * @return OData behavior
     */
    private String getOperationByJPAStateManager(EntityState sm) {
        if (sm == EntityState.Persist) {
            return "C";
        } else if (sm == EntityState.Retrieve) {
            return "RA";
        } else if (sm == EntityState.Merge) {
            return "U";
        } else if (sm == EntityState.Delete) {
            return "D";
        }
        // Any other state is refused with code 202.
        throw new ODataServiceException(202);
    }

    /**
     * Assembly entity;
     * The main entities and associated entities are organized into Class, and assembled into the task queue
     * 
     * @param entityClass Entity class
     * @param navProp Navigation properties
     */
    private void assemblyEntity(Class<?> entityClass, List<String> navProp) {
        EntityTypeInfo entityTypeInfo = oDataService.getEntityTypeInfoByClass(entityClass);
        // A set already queued is not added again; recursion ends because each path passed down
        // is shorter.
        setEntityQueue(entityTypeInfo.getEntitySetName(), null);
        for (String subEntity : navProp) {
            // The first segment is resolved here and the rest of the path is passed down: for
            // "Orders/Lines/Items", the target of Orders is queued and "Lines/Items" is passed on.
            String[] subArr = StringUtils.split(subEntity, "/", 2);
            List<String> propList = new ArrayList<String>();
            if (subArr.length > 1) {
                propList.add(subArr[1]);
            }
            PropInfo propInfo = entityTypeInfo.findPropertyByServiceName(subArr[0]);
            if (propInfo != null) {
                EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
                // Navigation properties whose type is not a known entity are skipped.
                if (eti != null) {
                    assemblyEntity(propInfo.getComponentType(), propList);
                }
            }
        }
    }

    /**
     * Assembling entities;
     * Organize the main entity and associated entities into objects and put them into the task queue
     * 
     * @param entity Entity class
     * @param em Entity management class
     */
    private void assemblyEntity(Object entity, EntityManager em) {
        Class entityClass = entity.getClass();

        EntityTypeInfo entityTypeInfo = oDataService.getEntityTypeInfoByClass(entityClass);
        if (entityTypeInfo != null) {
            String entitySetName = entityTypeInfo.getEntitySetName();
            // A null state queues the plain set name, which is then checked against the command's
            // operation.
            EntityState sm = getStateManager(entity, em);
            if (!setEntityQueue(entitySetName, sm)) {
                return;
            }
            Field[] fieldArr = entityClass.getDeclaredFields();
            for (Field field : fieldArr) {
                field.setAccessible(true);
                PropInfo propInfo = entityTypeInfo.findProperty(field.getName());
                if (propInfo != null) {
                    EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
                    if (eti != null) {
                        try {
                            // Each related entity field is only read, and the value is not queued.
                            // A failed read refuses the request with code 310.
                            field.get(entity);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            throw new ODataServiceException(310);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the current operating state of the associated entity.
     * The operation status is converted to an enumeration object
     * 
     * @param obj JPA instance
     * @param em JPA Proxy instance
     * @return JPA EntityState
     */
    private EntityState getStateManager(Object obj, EntityManager em) {
        // Only an EntityManagerProxy tracks entity states. For any other manager the state is
        // null.
        if (EntityManagerProxy.class.isAssignableFrom(em.getClass())) {
            return ((EntityManagerProxy) em).getEntityStateManager().getEntityState(obj);
        }
        return null;
    }

    /**
     * initialize entity in Quene
     * Determine if Entity objects and permissions are in the collection entityQ
     * 
     * @param entitySetName Store write entity
     * @param item Store an Entity object
     * @return true - it was not there and has been added;
     * false - it was already there
     */
    private boolean setEntityQueue(String entitySetName, EntityState item) {
        Object obj = null;
        if (item != null) {
            obj = new EntityPermissItem(entitySetName, item);
        } else {
            obj = entitySetName;
        }
        // Duplicates are found through equals: strings compare by value, and EntityPermissItem
        // compares by outer instance, set name and state.
        if (!entityQ.contains(obj)) {
            entityQ.add(obj);
            return true;
        }
        return false;
    }

    /**
     * Entity properties, including permissions,
     * The instance implements hashCode and equals methods for removing duplicates.
     * 
     *
     */
    public class EntityPermissItem implements Serializable {

        private String entitySetName;
        private EntityState sm;

        public EntityPermissItem(String entitySetName, EntityState sm) {
            this.entitySetName = entitySetName;
            this.sm = sm;
        }

        public String getEntitySetName() {
            return entitySetName;
        }

        public EntityState getSm() {
            return sm;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer manager is part of both hash and equality, so items created by different
            // managers never match.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((entitySetName == null) ? 0 : entitySetName.hashCode());
            result = prime * result + ((sm == null) ? 0 : sm.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EntityPermissItem other = (EntityPermissItem) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (entitySetName == null) {
                if (other.entitySetName != null)
                    return false;
            } else if (!entitySetName.equals(other.entitySetName))
                return false;
            if (sm == null) {
                if (other.sm != null)
                    return false;
            } else if (!sm.equals(other.sm))
                return false;
            return true;
        }

        private EntityAccessmanager getOuterType() {
            return EntityAccessmanager.this;
        }

    }
}
