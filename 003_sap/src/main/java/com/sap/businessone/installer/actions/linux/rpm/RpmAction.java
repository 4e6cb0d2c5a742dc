/*
 * Base for installer actions tied to one RPM package name. Subclasses read the name through
 * getRpmName, and toString shows it.
 */
package com.sap.businessone.installer.actions.linux.rpm;

import com.sap.businessone.installer.actions.AbstractInstallerAction;

/**
 * Abstract super class for all actions related to one RPM package
 *
 */
public abstract class RpmAction extends AbstractInstallerAction {

	/**
	 * The name of the RPM package to act upon.
	 */
	private final String rpmName;

	/**
	 * @param rpmName the name of the RPM package related to this action
	 */
	public RpmAction(final String rpmName) {
		super();
		this.rpmName = rpmName;
	}

	/**
	 * @return the name of the RPM package related to this action
	 */
	protected final String getRpmName() {
		return rpmName;
	}

	@Override
	public final String toString() {
		// Uses the runtime class's simple name, so a subclass named Remove acting on "pkg" prints
		// "Remove<pkg>". The method is final, so every subclass prints this form.
		return String.format("%s<%s>", this.getClass().getSimpleName(), rpmName);
	}

}
