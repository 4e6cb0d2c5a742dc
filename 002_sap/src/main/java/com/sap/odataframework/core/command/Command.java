/*
 * Defines one step that runs against a shared CommandContext and returns a boolean.
 */
package com.sap.odataframework.core.command;

import com.sap.odataframework.core.command.context.CommandContext;

public interface Command {

    boolean execute(CommandContext ctx);

}
