/*
 * A command with a second hook, postProcess, which receives the context and an exception that may
 * be null.
 */
package com.sap.odataframework.core.command.support;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;

public interface Filter extends Command {
	boolean postProcess(CommandContext context, Exception exception);
}
