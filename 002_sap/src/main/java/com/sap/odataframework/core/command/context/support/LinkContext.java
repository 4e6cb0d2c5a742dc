/*
 * Entity context for a link between two entities, giving both entity ids and their keys.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.core.OEntityKey;

public interface LinkContext extends EntityContext {
	public OEntityId getSourceEntity();
	
	public OEntityId getTargetEntity();
	
	public OEntityKey getSourceOEntityKey();
	
	public OEntityKey getTargetOEntityKey();
}
