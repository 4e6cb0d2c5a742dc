/*
 * Builds JPQL subqueries that each select the ids of an entity the current user may see, so a
 * caller can splice them into a JPA query. A public getQueryEnhancement resolves the entity's
 * type. It then asks the model holder for up to three models: authorization paths, a user-owner
 * entity and a group-dependent path. Each model that is present yields subquery strings, which are
 * collected into one list. Join clauses are built by walking a path through resolver join
 * conditions and recording aliases per class in maps; genWhereClause reads those maps, so
 * genJoinClause must run first.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.sld.ac.AuthorizationException;
import com.sap.businessone.sld.ac.auth.ICurrentUserIdentityManager;
import com.sap.businessone.sld.ac.auth.impl.CurrentUserIdentityManager;
import com.sap.businessone.sld.ac.auth.impl.ResourceTypeService;
import com.sap.businessone.sld.ac.jpa.IJpqlGenerator;
import com.sap.businessone.sld.ac.jpa.QueryEntity;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPath;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPaths;
import com.sap.businessone.sld.ac.meta.model.JoinCondition;
import com.sap.businessone.sld.ac.meta.model.JoinType;
import com.sap.businessone.sld.ac.meta.model.UserEntity;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;
import com.sap.businessone.sld.ac.meta.srv.impl.JPAEntityResolver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Generates security enhancement JPQL for JPA query if it needs to be
 * controlled by data security requirements.
 */
public class JpqlGenerator implements IJpqlGenerator {

	private static final String GROUP_ENTITY_ID = "Group";
	private static final String USER_ENTITY_ID = "User";

	/**
	 * Arguments are {0} the resource type, {1} a group condition such as "= 5" or "IN (1, 2)", and
	 * {2} the DataAccessAuth alias. The doubled quotes are MessageFormat's escape for a literal
	 * quote around the resource type.
	 */
	private static final String AUTHORIZATION_ENTITY_JPQL = "SELECT DISTINCT {2}.resourceId FROM DataAccessAuth {2} WHERE {2}.resourceType = ''{0}'' AND {2}.grp_Id {1}";
	/**
	 * Selects the result entity's id ({0}.{1}) through join clause {2}. It keeps rows whose
	 * resource ({5}.{6}) has a DataAccessAuth entry ({8}) of resource type {3} for the groups in
	 * {4}. {7} appends the alias-equality conditions from genWhereClause.
	 */
	private static final String DEPENDENT_ENTITY_JPQL = "SELECT {0}.{1} FROM DataAccessAuth {8}, {2} WHERE {8}.resourceType = ''{3}'' AND {8}.grp_Id {4} AND {8}.resourceId = {5}.{6}{7}";
	
	private static final String JOIN_JPQL = "{0} {1}";
	/**
	 * Left-joins association {1} from alias {0} under the new alias {2}.
	 */
	private static final String LEFT_JOIN_JPQL = " LEFT JOIN {0}.{1} {2}";
	
	/**
	 * Equates id property {2} of two aliases {0} and {1} of the same class, so repeated joins of
	 * one class are tied to the same row.
	 */
	private static final String EXTRA_WHERE_CONDITION = "{0}.{2} = {1}.{2}";

	private IEntityResolver resolver = new JPAEntityResolver();
	private AuthorizationModelHolder modelHolder = AuthorizationModelHolder.getInstance();
	private ResourceTypeService resourceTypeResolver = new ResourceTypeService();
	private ICurrentUserIdentityManager idManager = new CurrentUserIdentityManager();
	/**
	 * Supplies every alias used in the generated clauses through newInstanceName.
	 */
	private ClassInstanceHolder instanceHolder = new ClassInstanceHolder();

	@Override
	public List<String> getQueryEnhancement(QueryEntity entity, UserGroup... groups) {
		// Looks up the type by the query entity's class name, then passes the mapped Java type on
		// as the result class.
		EntityTypeInfo entityType = resolver.getEntityByClassname(entity.getClassName());
		return getQueryEnhancement(entityType, entityType.getTypeInfo().getType(), groups);
	}

	@Override
	public List<String> getQueryEnhancement(Class<?> clazz, UserGroup... groups) {
		// Resolution uses the simple class name, so the resolver must know the entity under that
		// name.
		final EntityTypeInfo entityType = resolver.getEntityByClassname(clazz
				.getSimpleName());
		return getQueryEnhancement(entityType, clazz, groups);
	}

	private List<String> getQueryEnhancement(EntityTypeInfo entityType,
			Class<?> clazz, UserGroup... groups) {
		/* Retrieve model for this entity */
		final AuthorizationPaths authorizationModel = modelHolder.getAuthorizationModel(entityType.getName());
		final UserEntity userEntity = modelHolder.getUserEntity(entityType.getName());
		final AuthorizationPaths groupDependentModel = modelHolder.getUserDependentModel(entityType.getName());
		// Returning null, as opposed to an empty list, tells the caller that no model applies to
		// this entity.
		if (authorizationModel == null && userEntity == null && groupDependentModel == null) {
			return null;
		}

		String newClause;
		final List<String> generatedJpql = new ArrayList<String>();
		/* Make Jpql for current user's groups */
		final String groupCondition = generateGroupCondition(groups);
		if (authorizationModel != null) {
			for (AuthorizationPath path : authorizationModel.getPaths()) {
				newClause = generateByAuthorizationPath(entityType, clazz, groupCondition, path);
				if (newClause != null) {
					generatedJpql.add(newClause);
				}
			}
		}

		if (userEntity != null) {
			newClause = generateByUserEntity(entityType, clazz, groupCondition,
					userEntity);
			if (newClause != null) {
				generatedJpql.add(newClause);
			}
		}

		if (groupDependentModel != null) {
			newClause = generateByUserGroup(entityType, clazz, groupCondition,
					groupDependentModel);
			if (newClause != null) {
				generatedJpql.add(newClause);
			}
		}

		return generatedJpql;
	}

	private String generateByUserGroup(EntityTypeInfo entityType,
			Class<?> clazz, final String groupCondition, final AuthorizationPaths pathToGroupEntity) {
		// Only the first path of the group-dependent model is used.
		final AuthorizationPath path = pathToGroupEntity.getPath(0);
		final String resultClassName = clazz.getSimpleName();
		final String resultClassIdName = entityType.getIdName();
		Map<String, String> classAliasMap = new HashMap<String, String>();
		Map<String, String> classIdMap = new HashMap<String, String>();
		// The join clause must be built first, because it fills both maps that the where clause
		// and the alias lookups below read.
		final String joinClause = genJoinClause(path, classAliasMap, classIdMap);
		final String whereClause = genWhereClause(classAliasMap, classIdMap);
		final String resultAlias = classAliasMap.get(resultClassName);
		// grpIdName
		final EntityTypeInfo groupEntityInfo = resolver.getEntityById(GROUP_ENTITY_ID);
		final String groupIdName = groupEntityInfo.getIdName();
		// groupAlias
		final String groupAlias = classAliasMap.get(groupEntityInfo.getTypeInfo().getType().getSimpleName());
		final List<String> groupList = new ArrayList<String>();
		// Groups here come from idManager rather than from the groups argument. For example,
		// groups 3 and 7 yield "IN (3,7)" in the format below.
		for (UserGroup group : idManager.getCurrentUserGroups()) {
			groupList.add(group.getId().toString());
		}
		return MessageFormat.format("SELECT DISTINCT {0}.{1} FROM {2} WHERE {3}.{4} IN ({5}){6}", resultAlias, resultClassIdName, joinClause, groupAlias, groupIdName, StringUtils.join(groupList, ","), whereClause);
	}

	private String generateByUserEntity(EntityTypeInfo entityType, Class<?> clazz, String groupCondition, UserEntity entity) {
		String pattern = null;
		String newClause = null;
		String condition = null;
		final String className = clazz.getSimpleName();
		final String classAlias = instanceHolder.newInstanceName(className);
		final String idName = entityType.getIdName();
		String property = "";
		// Optional property path from the entity to its owner, e.g. ".owner", inserted right after
		// the alias.
		if (entity.getProperty() != null) {
			property = "." + entity.getProperty();
		}
		// A Group owner compares the owner's group id with the shared group condition, e.g.
		// "SELECT x.id FROM Item x WHERE x.owner.grpId = 5" (names illustrative).
		if (GROUP_ENTITY_ID.equals(entity.getType())) {
			pattern = "SELECT {0}.{1} FROM {2} {0} WHERE {0}{3}.{4} {5}";
			condition = groupCondition;
			final EntityTypeInfo groupEntityInfo = resolver.getEntityById(GROUP_ENTITY_ID);
			final String groupIdName = groupEntityInfo.getIdName();
			newClause = MessageFormat.format(pattern, classAlias, idName, className, property, groupIdName, condition);
		} else if (USER_ENTITY_ID.equalsIgnoreCase(entity.getType())) {
			final UserGroup group = idManager.getPrimaryGroup();
			final EntityTypeInfo groupEntityInfo = resolver.getEntityById(GROUP_ENTITY_ID);
            final String grpAlias = instanceHolder.newInstanceName(groupEntityInfo.getTypeInfo().getType().getSimpleName());
            final String groupIdName = groupEntityInfo.getIdName();

			// Ids are concatenated as strings rather than passed as numbers. MessageFormat
			// therefore never applies locale grouping; an Integer 1234 passed as an argument would
			// render as "1,234".
			pattern = "SELECT {0}.{1} FROM {2} {0} LEFT JOIN {0}{3}.grps {4} WHERE {0}{3}.{5} {6} OR {4}.{7} = " + group.getId();
			final EntityTypeInfo userEntityInfo = resolver.getEntityById(USER_ENTITY_ID);
			final String userIdName = userEntityInfo.getIdName();
			condition = "= " + idManager.getId();
			newClause = MessageFormat.format(pattern, classAlias, idName, className, property, grpAlias, userIdName, condition, groupIdName);
		}

		// Null for any other owner type; the caller skips null clauses.
		return newClause;
	}

	private String generateByAuthorizationPath(EntityTypeInfo entityType, Class<?> clazz, String groupCondition, AuthorizationPath path) {
		String newClause = null;
		// A self-authorized entity is itself the resource, so its DataAccessAuth resourceIds are
		// the permitted ids directly.
		if (path.isSelfAuthorized()) {
			final String resourceType = getResourceType(clazz);
			final String aliasOfDAA = instanceHolder.newInstanceName("DataAccessAuth");
			newClause = MessageFormat.format(AUTHORIZATION_ENTITY_JPQL, resourceType, groupCondition, aliasOfDAA);
		} else {
			// Otherwise the path leads from the result class to another entity that carries the
			// authorizations. The result id is reached by joining along that path.
			final String resultClassName = clazz.getSimpleName();
			final String resultClassIdName = entityType.getIdName();
			final EntityTypeInfo authorizationEntity = resolver
					.getEntityById(path.getAuthorizationEntityId());
			final String resourceClassName = authorizationEntity.getTypeInfo()
					.getType().getSimpleName();
			final String resourceClassIdName = authorizationEntity.getIdName();
			final String resourceType = getResourceType(authorizationEntity
					.getTypeInfo().getType());
			Map<String, String> classAliasMap = new HashMap<String, String>();
			Map<String, String> classIdMap = new HashMap<String, String>();
			final String joinClause = genJoinClause(path, classAliasMap, classIdMap);
			final String whereClause = genWhereClause(classAliasMap, classIdMap);
			final String resourceAlias = classAliasMap.get(resourceClassName);
			final String resultAlias = classAliasMap.get(resultClassName);
			
			// A fresh DataAccessAuth alias per clause keeps it distinct from the aliases the join
			// clause took.
			final String daaAlias = instanceHolder.newInstanceName("DataAccessAuth");
			newClause = MessageFormat.format(DEPENDENT_ENTITY_JPQL,
					resultAlias, resultClassIdName, joinClause, resourceType,
					groupCondition, resourceAlias, resourceClassIdName,
					whereClause,daaAlias);
		}

		return newClause;
	}

	/**
	 * For each class holding several aliases, such as "a1,a2,a3", this emits " AND a1.id = a2.id
	 * AND a2.id = a3.id". Classes with one alias add nothing. The result is either empty or starts
	 * with " AND", so it can follow an existing WHERE.
	 */
	private String genWhereClause(final Map<String, String> classAliasMap, 
			final Map<String, String> classIdMap) {
		final StringBuffer whereBuf = new StringBuffer();
		for (String className : classAliasMap.keySet()) {
			final String aliasStr = classAliasMap.get(className);
			if (StringUtils.isNotEmpty(aliasStr)) {
				final String[] aliasArray = aliasStr.split(","); 
				final String idName = classIdMap.get(className);
				for (int i = 0; i < aliasArray.length - 1; i++) {
					final String alias1 = aliasArray[i];
					final String alias2 = aliasArray[i+1];
					whereBuf.append(" AND ").append(MessageFormat.format(
							EXTRA_WHERE_CONDITION, alias1, alias2, idName));
				}
			}
		}
		return whereBuf.toString();
	}

	/**
	 * Each adjacent pair of path entities gives one join condition, and its JoinType decides which
	 * class is the left side. A left class seen for the first time becomes a comma-separated FROM
	 * entry "Class alias"; a class already seen reuses its first alias. The right class always
	 * gets a fresh alias, appended to its list in classAliasMap. With source-side joins, path
	 * A,B,C gives "A x1 LEFT JOIN x1.b x2 LEFT JOIN x2.c x3".
	 */
	private String genJoinClause(final AuthorizationPath path,
			final Map<String, String> classAliasMap,
			final Map<String, String> classIdMap) {
		final StringBuffer joinBuf = new StringBuffer();
		// n path entities give n-1 joins, so a single-entity path yields an empty string.
		for (int i = 0; i < path.getPath().size() - 1; i++) {
			final JoinCondition joinCondition = resolver.getJoinCondition(
					path.getPathEntity(i), path.getPathEntity(i +1));
			classIdMap.put(joinCondition.getTargetClassname(),
					joinCondition.getTargetIdName());
			classIdMap.put(joinCondition.getSourceClassname(),
					joinCondition.getSourceIdName());
			final JoinType joinType = joinCondition.getJoinType();
			String leftClassName = null;
			String rightClassName = null;
			if (joinType == JoinType.TARGET) {
				leftClassName = joinCondition.getTargetClassname();
				rightClassName = joinCondition.getSourceClassname();
			} else {
				leftClassName = joinCondition.getSourceClassname();
				rightClassName = joinCondition.getTargetClassname();
			}
			String leftAlias = classAliasMap.get(leftClassName);
			if (StringUtils.isEmpty(leftAlias)) {
				leftAlias = instanceHolder.newInstanceName(leftClassName);
				classAliasMap.put(leftClassName, leftAlias);
				if (joinBuf.length() > 0) {
					joinBuf.append(", ");
				}
				joinBuf.append(MessageFormat.format(JOIN_JPQL, leftClassName, leftAlias));
			} else {
				leftAlias = leftAlias.split(",")[0];
			}
			final String rightAlias = instanceHolder.newInstanceName(rightClassName);
			if (StringUtils.isEmpty(classAliasMap.get(rightClassName))) {
				classAliasMap.put(rightClassName, rightAlias);
			} else {
				classAliasMap.put(rightClassName, classAliasMap.get(rightClassName) + "," + rightAlias);
			}
			joinBuf.append(MessageFormat.format(LEFT_JOIN_JPQL, leftAlias, joinCondition.getJoinPropertyName(), rightAlias));
		}
		
		return joinBuf.toString();
	}
	
	/**
	 * One group gives "= 4"; groups 4 and 9 give "IN (4, 9)". Both fit after "grp_Id " in the
	 * templates.
	 */
	String generateGroupCondition(final UserGroup... groups) {
		if ((groups == null) || (groups.length == 0)) {
			throw new AuthorizationException("Must provide current user's group information");
		}
		if (groups.length == 1) {
			return "= " + groups[0].getId();
		}
		final List<Integer> groupIds = new ArrayList<Integer>();
		for (final UserGroup userGroup : groups) {
			groupIds.add(userGroup.getId());
		}

		return "IN (" + StringUtils.join(groupIds, ", ") + ")";
	}

	private String getResourceType(final Class<?> entityClass) {
		return resourceTypeResolver.getResourceType(entityClass);
	}

	/**
	 * These setters replace the collaborators created at field initialisation, so callers can
	 * inject other implementations.
	 */
	public void setResourceTypeResolver(final ResourceTypeService service) {
		this.resourceTypeResolver = service;
	}

	public void setResolver(IEntityResolver resolver) {
		this.resolver = resolver;
	}

	public void setModelHolder(AuthorizationModelHolder holder) {
		this.modelHolder = holder;
	}

	public void setIdManager(ICurrentUserIdentityManager idManager) {
		this.idManager = idManager;
	}

	public void setInstanceHolder(ClassInstanceHolder instanceHolder) {
		this.instanceHolder = instanceHolder;
	}

}
