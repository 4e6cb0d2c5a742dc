package com.sap.businessone.sld.ac.meta.srv;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.sld.ac.meta.model.JoinCondition;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;

import javax.persistence.metamodel.EntityType;

/**
 *
 * This resolver can give back every information about the entities.
 *
 */
public interface IEntityResolver {
	/**
	 * Get authorization information by entity ID.
	 *
	 * @param entityId
	 * @return
	 */
	public EntityTypeInfo getEntityById(String entityId);

	/**
	 * Get the join condition of two entities.
	 *
	 * @param sourceEntityId
	 * @param targetEntityId
	 * @return
	 */
	public JoinCondition getJoinCondition(String sourceEntityId, String targetEntityId);

	/**
	 * Get authorization information by class name. The class is the root class of
	 * the oData model.
	 *
	 * @param name
	 * @return
	 */
	public EntityTypeInfo getEntityByClassname(String name);

	/**
	 * Find the oData entity definition in one specific class by reference name. For
	 * example: We have a class PORDER, and lines is defined in OData model, the
	 * reference name will be LINES_PORDER. This function will find the real type of
	 * the reference.
	 *
	 * @param className
	 * @param referenceName
	 * @return
	 */
	public EntityTypeInfo findEntityInClass(String className, String referenceName);

	/**
	 * Get the JPA entity type info by JPA entity class
	 *
	 * @param clz
	 * @return
	 */
	public EntityType<?> getJPAEntityTypeByClass(Class<?> clz);

	/**
	 * Get the one and only one authorization event handler for a given class.
	 *
	 * @param clazz
	 * @return
	 */
	public IAuthorizationEvent<?> getAuthorizationEventHandler(Class<?> clazz);
}
