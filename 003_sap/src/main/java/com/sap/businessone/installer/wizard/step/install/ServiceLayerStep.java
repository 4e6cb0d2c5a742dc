/*
 * Service layer configuration step for installation or reconfiguration, gated on the service layer
 * component's purpose requirement. Validators run in the order they are added: the port must be
 * non-empty, then it must be free when the component is being installed, then
 * ServiceLayerServersValidator runs.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.ServiceLayerPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ServiceLayerServersValidator;

public class ServiceLayerStep extends DefaultInstallWizardStep {

	public ServiceLayerStep(final InstallWizard wizard) {
		super(wizard, "install-step-service-layer");

		// The PurposeRequirement is built without an allowing(...) call, unlike the narrower one
		// inside PortAvailabilityValidator.
		setRequirement(Requirements.all(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION, InstallWizard.WizardPurpose.RECONFIGURATION),
				new PurposeRequirement(FeatureKey.B1_SERVICE_LAYER_COMPONENT)
		));

		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new ServiceLayerPanel(wizard));

		addValidator(ParameterValidator.expectingAnyValue(Parameter.ServiceLayerPortNumber, Translation.of("validation.servicelayer.port.empty")));
		addValidator(new PortAvailabilityValidator());
		addValidator(new ServiceLayerServersValidator());
	}

	// -------------------------------------------------------------------------------

	static final class PortAvailabilityValidator extends DefaultValidator {

		/**
		 * Built once per class and formatted with the offending port number each time it is
		 * thrown.
		 */
		private static final TString MSG_PORT_OCCUPIED = Translation.of("validation.port.occupied");

		PortAvailabilityValidator() {
			// The occupancy check runs only for a fresh service layer install. Under other
			// purposes for the component, the entered port is not tested.
			addRequirement(new PurposeRequirement(FeatureKey.B1_SERVICE_LAYER_COMPONENT).allowing(Purpose.INSTALL));
		}

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			final String number = context.parameters().getValue(Parameter.ServiceLayerPortNumber);
			// The port is passed as the raw parameter string. For example, if 50000 is taken, the
			// exception message is formatted with "50000".
			if (context.targetMachine().accessSystem().isPortOccupied(number)) {
				throw new ValidationException(MSG_PORT_OCCUPIED.format(number));
			}
		}
	}
	
}
