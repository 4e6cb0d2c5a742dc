/*
 * Runs each after-handle method executor that the shared selector holds for the request's
 * resource, passing the context as the only argument.
 */
package com.sap.odataframework.core.command.support;

import com.sap.businessone.odata4j.enhance.MethodExecutor;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;

import java.util.List;

/**
 * 
 * After response
 */
public class AfterResponseCommand extends CommandSupport implements Command {

	/** Execute's a CommandContext */
	public boolean execute(CommandContext context) {
		
		String resourceName = context.getResourceName();
		// With no selector set, no executor runs.
		if (getSelector() != null) {
			List<MethodExecutor<Object[]>> methods = getSelector().getAfterHandleMethodExecutors(resourceName);
			for (MethodExecutor<Object[]> method : methods) {
				method.executeMethod(new Object[]{context});
			}
		}
		// Returns false whatever the executors did.
		return false;
	}
}
