/*
 * Chains Command objects over one shared context, whose running-time counter is the only state
 * carried from one call to the next.
 */
package com.sap.odataframework.core.command.support;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;

import java.util.List;

/**
 * Runs a list of commands in order on one context. A command that returns true stops the chain;
 * the context's running time counts the commands run so far, and the next execute on the same
 * context goes on after them (a batch part stops after its write and resumes with the rest once
 * all parts have written). When the chain ends, every Filter run in this pass gets postProcess,
 * in reverse order, with the exception a command threw (or null); the exception is rethrown
 * unless a filter returns true.
 */
public class SimpleCommandChain implements Command {

	private final List<Command> commands;

	public SimpleCommandChain(List<Command> commands) {
		this.commands = commands;
	}

	@Override
	public boolean execute(CommandContext context) {
		// This is the resume point: after 2 of 5 commands ran in an earlier call, start is 2 and
		// only commands 2 to 4 may run now.
		int start = context.getCommandRuningTime();
		int next = start;
		boolean stopped = false;
		RuntimeException failure = null;
		try {
			while (next < commands.size() && !stopped) {
				// next is advanced before execute, so a command that throws still lies in start to
				// next-1 and gets its postProcess; the counter is stored only after a command
				// returns.
				stopped = commands.get(next++).execute(context);
				setRunningTime(context, next);
			}
		} catch (RuntimeException e) {
			failure = e;
		}
		boolean handled = false;
		// Only the commands of this pass are post-processed, last first, and every Filter among
		// them is called even after another one has handled the failure.
		for (int i = next - 1; i >= start; i--) {
			Command command = commands.get(i);
			if (command instanceof Filter && ((Filter) command).postProcess(context, failure)) {
				handled = true;
			}
		}
		if (failure != null && !handled) {
			throw failure;
		}
		return stopped;
	}

	private void setRunningTime(CommandContext context, int count) {
		// A context of another type keeps its counter, so the next execute on it starts again from
		// the same position.
		if (context instanceof AbstractCommandContext) {
			((AbstractCommandContext) context).setCommandRuningTime(count);
		}
	}
}
