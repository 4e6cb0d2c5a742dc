/*
 * Converts the JPA entity held on an EntityContext into an OData entity, stores it on the context
 * and lets the chain continue.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.support.CommandSupport;

/**
 * Turns the JPA entity on the context (the one read, or the one just stored with its generated
 * key) into the OData entity that SetOEntityResponseCommand answers with; $expand and $select
 * apply.
 */
public class JPAEntityToOEntityCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext commandContext) {
		// The command needs an EntityContext whose implementation is EntityContextImpl; any other
		// context fails one of the casts with ClassCastException.
		EntityContext context = (EntityContext) commandContext;
		Object jpaEntity = context.getJpaEntity();
		// A proxy is unwrapped so that the conversion reads the entity itself, not its wrapper.
		if (jpaEntity instanceof EntityProxy) {
			jpaEntity = ((EntityProxy<?>) jpaEntity).getEntity();
		}
		// Without query info, no $expand or $select applies, so both are passed as null.
		QueryInfo query = context.getQueryInfo();
		((EntityContextImpl) context).setOEntity(CommandsUtils.jpaEntityToOEntity(context.getMetadata(),
				context.getMetadata().getEdmEntitySet(context.getEntitySetName()), context.getJPAEntityType(), jpaEntity,
				query == null ? null : query.expand, query == null ? null : query.select));
		return false;
	}
}
