/*
 * Context for link commands, which name a source and a target entity through a navigation
 * property. Both constructors set navProp directly and skip EntityContextImpl's property
 * resolution, so edmPropertyBase stays null unless setEdmPropertyBase is called. The key getters
 * pass through to the entity ids and return null when an id is absent.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.enums.CommandType;

public class LinkContextImpl extends EntityContextImpl implements LinkContext {
	private OEntityId sourceEntity;
	private OEntityId targetEntity;
	
	/**
	 * Form that carries queryInfo but no entity ids, so both key getters return null until the
	 * setters are called.
	 */
	public LinkContextImpl(CommandType commandType, EdmDataServices metadata, String entitySetName,
			OEntityKey entityKey, String targetNavProp, QueryInfo queryInfo) {
		super(commandType, metadata, entitySetName, entityKey);
		this.navProp = targetNavProp;
		this.queryInfo = queryInfo;
	}
	
	/**
	 * Form that carries both entity ids but no queryInfo.
	 */
	public LinkContextImpl(CommandType commandType, EdmDataServices metadata, String entitySetName, 
			OEntityKey entityKey, OEntityId sourceEntity, OEntityId targetEntity, String targetNavProp) {
		super(commandType, metadata, entitySetName, entityKey);
		this.sourceEntity = sourceEntity;
		this.targetEntity = targetEntity;
		this.navProp = targetNavProp;
	}

	public OEntityId getSourceEntity() {
		return sourceEntity;
	}

	public OEntityId getTargetEntity() {
		return targetEntity;
	}

	public void setSourceEntity(OEntityId sourceEntity) {
		this.sourceEntity = sourceEntity;
	}

	public void setTargetEntity(OEntityId targetEntity) {
		this.targetEntity = targetEntity;
	}

	/**
	 * Returns null when no source id is set, instead of throwing.
	 */
	@Override
	public OEntityKey getSourceOEntityKey() {
		if(sourceEntity != null)
			return sourceEntity.getEntityKey();
		return null;
	}

	@Override
	public OEntityKey getTargetOEntityKey() {
		if(targetEntity != null)
			return targetEntity.getEntityKey();
	
		return null;
	}
	
}
