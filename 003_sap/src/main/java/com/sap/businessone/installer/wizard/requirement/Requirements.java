/*
 * Combines child requirements into one result. The static factories all and any build a subclass
 * that applies allMatch or anyMatch over the child list. The list is copied at construction and
 * can grow through add, so a combination can be built step by step before it is evaluated. An
 * empty list always evaluates true, whichever combinator is used.
 */
package com.sap.businessone.installer.wizard.requirement;

import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class Requirements implements Requirement {

	private final List<Requirement> requirements;

	public Requirements(List<Requirement> reqs) {
		this.requirements = new ArrayList<>();
		this.requirements.addAll(reqs);
	}

	public final void add(Requirement requirement) {
		this.requirements.add(requirement);
	}

	@Override
	public final boolean evaluate(WizardContext context) {
		// The empty check is made here so subclasses never see an empty list; without it, any
		// would return false when there are no children.
		return this.requirements.isEmpty() || this.evaluate(context, this.requirements);
	}

	protected abstract boolean evaluate(WizardContext context, Collection<Requirement> requirements);

	/**
	 * Validates TRUE if all the requirements are validated successfully.
	 */
	public static Requirements all(Requirement... requirements) {
		// Null or no arguments give an empty, always-true combination. The constructor copies the
		// list, so later add calls work even though emptyList and Arrays.asList are fixed-size.
		boolean empty = (requirements == null || requirements.length == 0);
		return new MandatoryRequirements(empty ? Collections.emptyList() : Arrays.asList(requirements));
	}

	/**
	 * Validates TRUE if any of the requirements are validated successfully.
	 */
	public static Requirements any(Requirement... requirements) {
		boolean empty = (requirements == null || requirements.length == 0);
		return new OptionalRequirements(empty ? Collections.emptyList() : Arrays.asList(requirements));
	}

	private static final class MandatoryRequirements extends Requirements {
		MandatoryRequirements(List<Requirement> requirements) {
			super(requirements);
		}

		@Override
		protected boolean evaluate(WizardContext context, Collection<Requirement> requirements) {
			return requirements.stream().allMatch(req -> req.evaluate(context));
		}
	}

	private static final class OptionalRequirements extends Requirements {
		OptionalRequirements(List<Requirement> req) {
			super(req);
		}

		@Override
		protected boolean evaluate(WizardContext context, Collection<Requirement> requirements) {
			return requirements.stream().anyMatch(req -> req.evaluate(context));
		}
	}
}
