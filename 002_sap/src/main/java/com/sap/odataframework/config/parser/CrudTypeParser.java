/*
 * Derives default CRUD method definitions for Spring Repository classes whose generic type
 * argument names an entity. Candidate methods are first matched against the entity type among the
 * declared methods, then against Object among all public methods. Each match becomes a definition
 * whose operation follows from the method name. isHavedCrudMethods is checked before the scan and
 * again for each method, so registration stops once all four operations hold equal counts and one
 * of them belongs to this repository.
 */
package com.sap.odataframework.config.parser;

import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.annotation.Delete;
import com.sap.odataframework.annotation.Find;
import com.sap.odataframework.annotation.Merge;
import com.sap.odataframework.annotation.Persist;
import com.sap.odataframework.config.ConfigUtils;
import com.sap.odataframework.config.OperationType;
import com.sap.odataframework.config.definition.CrudMethodDefinition;
import com.sap.odataframework.config.definition.DefaultCrudMethodDefinition;
import com.sap.odataframework.config.definition.DefaultParamDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;
import com.sap.sbo.common.exception.SystemException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

public class CrudTypeParser implements TypeParser {
	
	/**
	 * One slot per operation key in the map the context returns for an entity: Persist, Delete,
	 * Find and Merge.
	 */
	private static final int CRUD_COUNT = 4;
	
	@Override
	public void parse(ODataReadContext context, Class<?> ownerType) {
		Repository rep = ownerType.getAnnotation(Repository.class);
		if (rep == null) {
			return;
		}
		Class<?> entityType = getGenericType(ownerType);
		if (entityType == null) {
			return;
		}
		
		if (isHavedCrudMethods(context, entityType, ownerType)) return;
		
		for (Method method : ownerType.getDeclaredMethods()) {
			if (parseParam (context, ownerType, entityType, method, false)) continue;
		}
		
		// This pass covers public methods, including inherited ones, and validates them against
		// Object. That lets a method whose parameter is Object match, such as a type variable
		// erased in an inherited generic interface.
		for (Method method : ownerType.getMethods()) {
			if (parseParam (context, ownerType, entityType, method, true)) continue;
		}
	}

	private boolean parseParam(ODataReadContext context, Class<?> ownerType,
			Class<?> entityType, Method method, boolean isObject) {
		Class<?> checkType = isObject ? Object.class : entityType;
		// The per-method recheck of isHavedCrudMethods means that once a full, balanced set is
		// registered, the remaining candidates are skipped.
		if ((ConfigUtils.isCrudMethod(method)) && (!isHavedCrudMethods(context, entityType, ownerType)) &&
				ConfigUtils.isValidCrudMethod(checkType, method)) {
		} else {
			return false;
		}

		Class<?>[] paramTypes = method.getParameterTypes();
		DefaultCrudMethodDefinition.Builder builder = DefaultCrudMethodDefinition.newBuilder();
		builder.setEntityType(entityType);
		builder.setInvokMethod(method);
		builder.setOwnerType(ownerType);
		builder.setReturnComponentType(method.getReturnType());
		Class<? extends Annotation> operationType = getCrudType(method);
		builder.setOperationType(OperationType.parse(operationType));
		
		String[] parameters = new String[0];
        if (paramTypes.length == 1 && paramTypes[0] == Object.class) {
            parameters = new String[1];
            parameters[0] = paramTypes[0].getSimpleName();
        } else {
            try {
                parameters = ClassUtil.getMethodParamNames(method.getDeclaringClass(), method.getName(), method.getParameterTypes());
            } catch (Exception e) {
                throw new SystemException("P132S349", e);
            }
        }
		int index = 0;
		for (Class<?> paramType : paramTypes) {
			DefaultParamDefinition.Builder paramBuilder = DefaultParamDefinition.newBuilder();
			paramBuilder.setName(parameters[index]);
			paramBuilder.setServiceName(parameters[index]);
			paramBuilder.setNullable(true);
			paramBuilder.setType(paramType);
			paramBuilder.setComponentType(ClassUtil.getComponentType(method, index++));
			builder.addParamDefinition(paramBuilder.build());
		}
		context.addCrudMethodDefinition(builder.build());
		return true;
	}
	
	/**
	 * Matching is by method name, ignoring case, against each operation's default method name. A
	 * name that matches none of them throws a SystemException.
	 */
	private Class<? extends Annotation> getCrudType(Method method) {
		if (method.getName().equalsIgnoreCase(OperationType.Persist.getDefMethodName())) {
			return Persist.class;
		}
		if (method.getName().equalsIgnoreCase(OperationType.Delete.getDefMethodName())) {
			return Delete.class;
		}
		if (method.getName().equalsIgnoreCase(OperationType.Find.getDefMethodName())) {
			return Find.class;
		}
		if (method.getName().equalsIgnoreCase(OperationType.Merge.getDefMethodName())) {
			return Merge.class;
		}
		throw new SystemException("P132S350", new Object[]{method});
	}
	
	/**
	 * check whether the entityType already has all 4 crud methods registered,
	 * in equal numbers and at least one of them from the given owner type.
	 * @param context the read context.
	 * @param entityType EntityType with the DataService annotation.
	 * @param ownerType the type declaring the crud methods.
	 * @return true indicates the 4 crud methods are already registered.
	 */
	private boolean isHavedCrudMethods(ODataReadContext context, Class<?> entityType, Class<?> ownerType) {
		Map<OperationType, List<CrudMethodDefinition>> cruds = context.findCrudMethodDefinition(entityType);
		if (cruds.isEmpty()) {
			return false;
		}
		// crudAnnotation counts the operation keys and indexes crudCount. Example: Persist 1,
		// Delete 1, Find 1 and Merge 1, with one of them owned by ownerType, gives true. Persist 2
		// with the others at 1 gives false because neighbouring counts differ.
		int crudAnnotation = 0;
		int[] crudCount = new int[CRUD_COUNT];
		boolean hasOwnerType = false;
		
		for (OperationType type : cruds.keySet()) {
			List<CrudMethodDefinition> crudMethods = cruds.get(type);
			crudCount[crudAnnotation++] = crudMethods.size();
			for (CrudMethodDefinition crudMethod : crudMethods) {
				if (crudMethod.getOwnerType() == ownerType) {
					hasOwnerType = true;
				}
			}
		}
		if (crudAnnotation != CRUD_COUNT) {
			return false;
		}
		// Comparing each count with its neighbour over indices 0 to 2 proves that all four are
		// equal.
		for (int i = 0; i < 3; i++) {
			if (crudCount[i] != crudCount[i + 1])
				return false;
		}
		if (!hasOwnerType) {
			return false;
		}
		return true;
	}
	
	/**
	 * Resolution order is as follows. If the first interface is a raw class, the method recurses
	 * into it. Otherwise the first parameterised interface decides: its first type argument if
	 * that is a class, otherwise Object. The superclass is consulted only when there are no
	 * interfaces. The result is null when nothing applies, and parse then skips the type.
	 */
	private Class<?> getGenericType(Class<?> type) {
		Type[] genericInterfaces = type.getGenericInterfaces();
		
		if ((genericInterfaces.length > 0) && (genericInterfaces[0] instanceof Class)) {
			return getGenericType((Class<?>) genericInterfaces[0]);
		}
		
		for (Type oneType : genericInterfaces) {
			ParameterizedType pt = (ParameterizedType) oneType;
			if (pt.getActualTypeArguments()[0] instanceof Class<?>) {
				return (Class<?>) pt.getActualTypeArguments()[0];
			} else {
				return Object.class;
			}
		}
		
		Type genericType = type.getGenericSuperclass();
		// interfaces have no superclass
		if (genericType != null && ParameterizedType.class.isAssignableFrom(genericType.getClass())) {
			ParameterizedType pt = (ParameterizedType) genericType;
			return (Class<?>) pt.getActualTypeArguments()[0];
		}
		return null;
	}
	
}
