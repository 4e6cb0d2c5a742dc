/*
 * Opens a JPA transaction for requests that may write and stores it on the context, where
 * CommitTransactionCommand later reads it. postProcess rolls it back when an exception is passed
 * in. Reads run without a transaction: GET function imports, function imports not marked
 * side-effecting, and the count, entities, entity, links and value command types.
 */
package com.sap.odataframework.core.command.support;

import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;
import com.sap.odataframework.core.command.enums.CommandType;

import javax.persistence.EntityTransaction;

public class BeginTransactionCommand extends CommandSupport implements Filter {
	
	public boolean execute(CommandContext context) {
		
		if (context instanceof FunctionContext) {
			EdmFunctionImport functionImport = ((FunctionContext) context).getFunctionImport();
			// A function import called with GET, in any letter case, starts no transaction.
			if (functionImport != null && functionImport.getHttpMethod().equalsIgnoreCase("GET")) {
				return false;
			}
			
			if (functionImport != null) {
				// The side-effect flag comes from the service's function-import info, looked up by
				// the import's name.
				boolean isSideEffect = context.getMetadata().getODataService().findFunImportInfoByServiceName(functionImport.getName()).IsSideEffecting();
				if (!isSideEffect) {
					return false;
				}
			}
		}
		
		if ((context.getCommandType() != CommandType.GET_COUNT && context.getCommandType() != CommandType.GET_ENTITIES &&
				context.getCommandType() != CommandType.GET_ENTITY && context.getCommandType() != CommandType.GET_LINKS &&
				context.getCommandType() != CommandType.GET_VALUE)) {
			EntityTransaction tx = JPASession.beginTransaction();
			((AbstractCommandContext)context).setEntityTransaction(tx);
		}
		return false;
	}

	@Override
	public boolean postProcess(CommandContext context, Exception exception) {
		EntityTransaction tx = context.getEntityTransaction();
		// Acts only when both a transaction and an exception are present. An active transaction is
		// rolled back through JPASession, and an inactive one is just cleared from the context.
		if (tx != null && exception != null) {
			if (tx.isActive()) {
				JPASession.rollbackTransaction();
			}
			else {
				((AbstractCommandContext)context).setEntityTransaction(null);
			}
		}
		return false;
	}

}
