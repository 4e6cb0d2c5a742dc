package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmPropertyBase;
import com.sap.odataframework.core.command.context.CommandContext;

import javax.persistence.metamodel.EntityType;

/**
 * 
 * EntityContext，提供实体操作命令的在链表上下文数据 <br>
 * <br>
 * 
 */
public interface EntityContext extends CommandContext {

	/**
	 * 获取当前实体 <br>
	 * 
	 * @return OEntity
	 */
	OEntity getEntity();

	/**
	 * 获取当前主键 <br>
	 * 
	 * @return OEntityKey
	 */
	OEntityKey getEntityKey();

	/**
	 * 获取当前导航字段 <br>
	 * 
	 * @return String
	 */
	String getNavProp();

	/**
	 * 获取当前EdmEntitySet <br>
	 * 
	 * @return EdmEntitySet
	 */
	EdmEntitySet getEdmEntitySet();

	/**
	 * 获取当前EntityType <br>
	 * 
	 * @return EntityType<?>
	 */
	EntityType<?> getJPAEntityType();

	/**
	 * 获取当前主键名称 <br>
	 * 
	 * @return String
	 */
	String getKeyAttributeName();

	/**
	 * 获取当前JPA实体 <br>
	 * 
	 * @return Object
	 */
	Object getJpaEntity();

	/**
	 * 获取当前泛型主键 <br>
	 * 
	 * @return Object
	 */
	Object getTypeSafeEntityKey();

	/**
	 * 获取当前EdmPropertyBase <br>
	 * 
	 * @return EdmPropertyBase
	 */
	EdmPropertyBase getEdmPropertyBase();

	/**
	 * 获取当前EntitySetName <br>
	 * 
	 * @return String
	 */
	String getEntitySetName();

}
