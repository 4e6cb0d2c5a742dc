/*
 * Builds chains from a recording command and a recording filter, both of which append to one trace
 * list, then checks the order of those calls and the context's run counter. Each test makes its
 * own chain and context, and reads the trace after every run.
 */
package com.sap.odataframework.core.command.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The chain rules the batch relies on: a command returning true pauses the chain, and the next
 * run on the same context goes on after it; filters see the outcome of every run, and a failure
 * they do not handle is rethrown.
 */
class SimpleCommandChainTest {

	/**
	 * Shared by every command and filter a test builds, so one list shows the order of execute and
	 * postProcess calls across the whole chain. JUnit Jupiter makes a new test instance per test
	 * method by default, so each test starts with an empty list.
	 */
	private final List<String> trace = new ArrayList<String>();

	/**
	 * Records its name and returns the given flag, where true ends the current run after this
	 * command.
	 */
	private Command step(final String name, final boolean stop) {
		return new Command() {
			@Override
			public boolean execute(CommandContext context) {
				trace.add(name);
				return stop;
			}
		};
	}

	/**
	 * Its execute always returns false, so the chain goes on past it. postProcess records
	 * "name.post:" followed by "ok" when there is no exception, or by the exception's message, and
	 * returns the given flag, which decides whether a failure counts as handled.
	 */
	private Filter filter(final String name, final boolean handles) {
		return new Filter() {
			@Override
			public boolean execute(CommandContext context) {
				trace.add(name);
				return false;
			}

			@Override
			public boolean postProcess(CommandContext context, Exception exception) {
				trace.add(name + ".post:" + (exception == null ? "ok" : exception.getMessage()));
				return handles;
			}
		};
	}

	@Test
	void aStoppingCommandPausesTheChainUntilTheNextRun() {
		EntityContextImpl context = new EntityContextImpl();
		SimpleCommandChain chain = new SimpleCommandChain(
				Arrays.asList(filter("tx", false), step("write", true), step("respond", false)));

		// The filter runs, then write returns true, so the run ends there and the filter's
		// postProcess sees no exception. The counter is 2 because the filter sits at index 0 and
		// write at index 1, so the next command to run is at index 2.
		assertTrue(chain.execute(context));
		assertEquals(Arrays.asList("tx", "write", "tx.post:ok"), trace);
		assertEquals(2, context.getCommandRuningTime());

		trace.clear();
		// The second run starts at respond: neither the filter nor its postProcess runs again. The
		// counter ends at 3, the chain's length, and execute returns false because no command
		// stopped it.
		assertFalse(chain.execute(context));
		assertEquals(Arrays.asList("respond"), trace);
		assertEquals(3, context.getCommandRuningTime());
	}

	@Test
	void aFailureReachesTheFiltersInReverseAndIsRethrownUnlessHandled() {
		final IllegalStateException failure = new IllegalStateException("boom");
		Command failing = new Command() {
			@Override
			public boolean execute(CommandContext context) {
				throw failure;
			}
		};

		SimpleCommandChain unhandled = new SimpleCommandChain(
				Arrays.asList(filter("first", false), filter("second", false), failing, step("never", false)));
		// assertThrows returns what was thrown, and assertSame checks that the chain rethrows the
		// very same instance rather than wrapping it.
		assertSame(failure, assertThrows(IllegalStateException.class, () -> unhandled.execute(new EntityContextImpl())));
		// "never" is absent because the failure ends the run, and the postProcess calls go in
		// reverse order of the filters.
		assertEquals(Arrays.asList("first", "second", "second.post:boom", "first.post:boom"), trace);

		SimpleCommandChain handled = new SimpleCommandChain(Arrays.asList(filter("guard", true), failing));
		// Nothing is asserted: the test fails only if execute throws. It does not, because guard's
		// postProcess returns true.
		handled.execute(new EntityContextImpl());
	}
}
