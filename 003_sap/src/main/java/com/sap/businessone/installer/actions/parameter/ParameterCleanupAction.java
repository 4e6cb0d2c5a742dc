/*
 * Clears a fixed set of wizard parameters in the context and then writes the parameter file, so
 * the saved file no longer holds the cleared values.
 */
package com.sap.businessone.installer.actions.parameter;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterFile;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Clears the given parameters and saves the parameter file.
 *
 */
public final class ParameterCleanupAction extends AbstractInstallerAction {

	/**
	 * An EnumSet, so duplicates given to a constructor collapse to one entry and clearing runs in
	 * the enum's declaration order.
	 */
	private final Set<Parameter> parametersToClean = EnumSet.noneOf(Parameter.class);

	/**
	 * @param params the {@link Parameter}s to clear
	 */
	public ParameterCleanupAction(final Collection<Parameter> params) {
		super(true);
		parametersToClean.addAll(params);
	}

	/**
	 * @param params the {@link Parameter}s to clear
	 */
	public ParameterCleanupAction(final Parameter... params) {
		this(Arrays.asList(params));
	}

	@Override
	protected ActionProcessingStatus onExecute(final WizardContext context) {
		// The method reference evaluates context.parameters() once, then clears each stored
		// parameter on that same object.
		parametersToClean.forEach(context.parameters()::clear);
		// Saving comes after the clearing loop, so the written file reflects the cleared state.
		ParameterFile.create(context, true).save();
		return ActionProcessingStatus.SUCCESS;
	}

	@Override
	public String toString() {
		return Translation.getString("InstallerThread.parameters.cleanup");
	}

}
