/*
 * Commits the context's JPA transaction when it is active. It then commits the
 * TransactionInterceptor bean, if the bean factory defines one, and clears the transaction from
 * the context.
 */
package com.sap.odataframework.core.command.support;

import com.sap.amqp.TransactionInterceptor;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;

import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 
 * Commit Transaction Command.
 */
public class CommitTransactionCommand extends CommandSupport implements Command {

	private static final Logger logger = LoggerFactory.getLogger(CommitTransactionCommand.class);
	
	public boolean execute(CommandContext context) {
		
		EntityTransaction tx = context.getEntityTransaction();
		// With no transaction, or one that is no longer active, nothing is committed and the
		// context keeps its reference.
		if (tx != null && tx.isActive()) {
			JPASession.commitTransaction();
			
			// amqp transaction commit
			try {
				// getBean throws NoSuchBeanDefinitionException when no interceptor is defined, and
				// the outer catch ignores it, leaving only the JPA commit.
				TransactionInterceptor interceptor = WebContext.getBeanFactory().getBean(TransactionInterceptor.class);
				
				// A failed interceptor commit is logged and swallowed, so the JPA commit already
				// done stands and the context is still cleared.
				try {
					interceptor.commit();
				}
				catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
				
			} catch (NoSuchBeanDefinitionException ex) {
				
			}
			
			((AbstractCommandContext)context).setEntityTransaction(null);
		}
		return false;
	}
}
