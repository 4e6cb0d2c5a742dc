/*
 * Reports the check results gathered while actions ran. The step appears in verification runs,
 * when any result has INFO, WARNING or ERROR status, or in debug mode when any result exists at
 * all. Initialize logs every non-empty group of results with status, message and note number.
 * Process data logs each distinct non-empty note number as acknowledged.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.WarningPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class WarningStep extends DefaultInstallWizardStep {

	private final static WizardLogger LOGGER = LoggerFactory.getLogger(WarningStep.class);

	public WarningStep(InstallWizard wizard) {
		super(wizard, "installer-step-warning");

		setRequirement(Requirements.any(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.VERIFICATION),
				new ActionWarningRequirement()));
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new WarningPanel(wizard));
	}

	@Override
	protected void onInitialize() {

		final Map<String, List<CheckResult>> data = wizard.getInstallationScenario().getCheckResults();
		LOGGER.info(wizard, "Check results detected during execution of actions");
		// Groups with no results are skipped, so their key is never logged on its own.
		for (String key : data.keySet()) {
			if (data.get(key).isEmpty()) {
				continue;
			}
			LOGGER.info(wizard, key);
			for (CheckResult entry : data.get(key)) {
				// %7s right-aligns the status in seven characters, so INFO is logged as [   INFO].
				LOGGER.info(wizard, String.format("[%7s][%s][Sap Note %s]",
						entry.getStatus(), entry.getMessage(), entry.getSapNote()));
			}
		}
	}

	@Override
	protected void onProcessData() {

		for (String number : getNoteNumbers()) {
			LOGGER.info(wizard, String.format("SAP Note %s acknowledged by user.", number));
		}
	}

	/**
	 * Collecting into a set logs a note shared by several results only once. Empty note strings
	 * are dropped, and the order of the set is not defined.
	 */
	private Set<String> getNoteNumbers() {
		return wizard.getInstallationScenario().getCheckResults().values()
				.stream()
				.flatMap(Collection::stream)
				.map(CheckResult::getSapNote)
				.filter(note -> !note.isEmpty())
				.collect(Collectors.toSet());
	}

	private static final class ActionWarningRequirement implements Requirement {

		@Override
		public boolean evaluate(WizardContext context) {
			final List<CheckResult> results = context.getInstallationScenario()
					.getCheckResults()
					.values()
					.stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
			LOGGER.finest(context, String.format("ActionWarningRequirement - checks number %d", results.size()));
			// In debug mode any result at all, whatever its status, makes the step appear.
			return (context.options().debug() && results.size() > 0) ||
					results.stream()
							.anyMatch(ch -> ch.hasStatus(
									CheckResult.Status.INFO,
									CheckResult.Status.WARNING,
									CheckResult.Status.ERROR));
		}
	}
}
