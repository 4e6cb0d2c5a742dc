/*
 * Prepares a command context before an entity or function command runs. It attaches the current
 * JPA session entity manager if none is set, and switches the JDBC connection to read-committed
 * isolation for read-type requests. For non-function commands it also puts the entity type's DAO
 * into the context. As a filter, its postProcess clears the entity manager from the context again
 * afterwards.
 */
package com.sap.odataframework.core.command.support.entity;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.jpa.EntityManagerConnection;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.odataframework.core.command.support.Filter;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

/**
 * get the entity manager
 * 
 *
 */
public class EntityManagerCommand extends CommandSupport implements Filter {

	/**
	 * Static fields initialize in textual order, so prop must stay above TRANSACTION_SNAPSHOT,
	 * which reads from it.
	 */
	private static PropertiesResources prop = WebContext.getODataProperties();
	/**
	 * A configured value of -1 turns off the isolation switch in resetTranIsolation.
	 */
	private static final int TRANSACTION_SNAPSHOT = prop.getInteger("odata4j.txn.isolation");
	private Logger LOGGER = LoggerFactory.getLogger(EntityManagerCommand.class);

	@Override
	public boolean execute(CommandContext commandContext) {
		AbstractCommandContext context = (AbstractCommandContext) commandContext;

		// An entity manager already in the context is kept; only a missing one is filled from the
		// JPA session.
		if (context.getEntityManager() == null) {
			context.setEntityManager(JPASession.currentEntityManager());
		}

		if (context.getCommandType() == CommandType.GET_COUNT
				|| context.getCommandType() == CommandType.GET_ENTITIES
				|| context.getCommandType() == CommandType.GET_ENTITY
				|| context.getCommandType() == CommandType.GET_LINKS
				|| context.getCommandType() == CommandType.GET_VALUE) {
			resetTranIsolation();
		} else if (context.getCommandType() == CommandType.CALL_FUNCTION && context instanceof FunctionContext) {
			FunctionContext fc = (FunctionContext) commandContext;
			if (fc.getFunctionImport() != null && fc.getFunctionImport().getHttpMethod().equalsIgnoreCase("GET")) {
				resetTranIsolation();
			}
		} else if (context.getCommandType() == CommandType.CALL_ENTITY_FUNCTION) {
			resetTranIsolation();
		}

		// Every command type except CALL_FUNCTION, including CALL_ENTITY_FUNCTION, is handled as
		// an EntityContext here, and its JPA entity type decides which DAO is used.
		if (context.getCommandType() != CommandType.CALL_FUNCTION) {
			Class<?> type = ((EntityContext) context).getJPAEntityType().getJavaType();
			GenericDAO<?> genericDAO = context.getMetadata().getODataService().getEntityOperator(type);
			context.SetOperator(genericDAO);
		}

		return false;
	}

	/**
	 * The connection comes from the session's current entity manager, not from the context's, and
	 * is taken only when that manager is an EntityManagerConnection.
	 */
	private void resetTranIsolation() {
		if (TRANSACTION_SNAPSHOT == -1) {
			return;
		}
		EntityManager em = JPASession.currentEntityManager();
		Connection conn = null;
		if (em instanceof EntityManagerConnection) {
			conn = ((EntityManagerConnection) em).getConnection();
		}
		try {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage());
			// The SQL failure is logged and rethrown as a SystemException that carries only a
			// code.
			throw new SystemException("P132S101");
		}
	}

	@Override
	public boolean postProcess(CommandContext context, Exception exception) {
		((AbstractCommandContext) context).setEntityManager(null);
		return false;
	}

}
