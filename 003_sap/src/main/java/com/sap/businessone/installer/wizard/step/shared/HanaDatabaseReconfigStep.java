/*
 * Reconfiguration variant of the HANA database step. It applies under a requirement combining the
 * RECONFIGURATION wizard purpose with a value rule on the HANA server and port. It registers a
 * graphic panel and seven validators. Before the page shows, onInitialize proposes SLD database
 * name defaults and points a HANA server address that the machine reports as local at
 * LocalNetworkAddress.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.HanaDatabasePanel;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;

public final class HanaDatabaseReconfigStep extends HanaDatabaseStep {
	
	public HanaDatabaseReconfigStep(final InstallWizard wizard) {
		super(wizard, "installer-step-hana-database-reconfig");
		setRequirement(Requirements.all(WizardRequirement.allowing(InstallWizard.WizardPurpose.RECONFIGURATION),
				ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServer,
						Parameter.HanaDatabaseServerPort)));
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new HanaDatabasePanel(wizard));
		addValidator(new HanaDatabaseCredentialsValidator());
		addValidator(new HanaLocalInstanceValidator());
		addValidator(new HanaXappUtilsValidator());
		addValidator(new HanaResponseValidator());
		addValidator(new HanaPrivilegesValidator());
		addValidator(new MandatoryHanaVersionValidator());
		addValidator(new RecommendedHanaVersionValidator());
	}
	
	@Override
	protected void onInitialize() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		// The name from HanaSldDatabaseName is proposed before the literal "SLDData".
		parameters.propose(Parameter.SldDatabaseName, Parameter.HanaSldDatabaseName);
		parameters.propose(Parameter.SldDatabaseName, "SLDData");
		// Rewriting happens only for a set server that differs from LocalNetworkAddress and that
		// the machine reports as local, such as this host's own name.
		if (parameters.hasValue(Parameter.HanaDatabaseServer)
				&& !parameters.compare(Parameter.HanaDatabaseServer, Parameter.LocalNetworkAddress)) {
			final String server = parameters.getValue(Parameter.HanaDatabaseServer);
			if (getMachine().accessSystem().isAddressLocal(server)) {
				parameters.setValue(Parameter.HanaDatabaseServer, Parameter.LocalNetworkAddress);
			}
		}
		
	}
	
}
