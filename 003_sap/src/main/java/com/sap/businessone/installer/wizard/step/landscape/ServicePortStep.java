/*
 * Defines the wizard step that collects the port shared by the features in
 * SERVICE_PORT_DEPENDANTS, shows it through a Swing panel in graphic mode and checks it with a
 * chain of validators. On initialization it proposes a default port and fills the landscape server
 * protocol, type and version parameters according to which SLD variant is selected. SiteUserStep
 * later proposes LandscapeServerPort from ServicePort, so the value collected here also feeds the
 * SLD logon there. The nested ServicePortValidator bundles presence, number, range and occupancy
 * checks, and the occupancy check is limited by its own requirement.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.configurations.OnDemandLinuxConfiguration;
import com.sap.businessone.installer.configuration.configurations.OnDemandWindowsConfiguration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ParameterValidationException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.ServicePortPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.function.Function;

public final class ServicePortStep extends DefaultInstallWizardStep {

    /**
     * Features that use the service port. The same list drives the step's selection and purpose
     * requirements and the requirement on the occupancy check, so adding a feature here widens all
     * three.
     */
    public static final FeatureKey[] SERVICE_PORT_DEPENDANTS = {
            FeatureKey.SLD,
            FeatureKey.BOD_SLD,
            FeatureKey.LICENSE,
            FeatureKey.JOB_SERVICE,
            FeatureKey.MOBILE_SERVICE,
            FeatureKey.B1A,
            FeatureKey.BCK_BackupService,
            FeatureKey.BOD_UAP,
            FeatureKey.B1_SERVICE_LAYER_COMPONENT
    };

    public ServicePortStep(InstallWizard wizard) {
        super(wizard, "installer-step-service-port");
        // The step applies in one of two cases. For an installation, a dependant feature must be
        // selected, the purpose requirement must hold, and so must the empty-parameter check on
        // the port and the two landscape server parameters. For a reconfiguration, a dependant
        // must be selected and either the purpose requirement or the empty-parameter check on the
        // port alone is enough.
        setRequirement(
                Requirements.any(
                        Requirements.all(
                                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                                new SelectionRequirement(SERVICE_PORT_DEPENDANTS),
                                Requirements.all(
                                        new PurposeRequirement(SERVICE_PORT_DEPENDANTS),
                                        ParameterRequirement.allowingAnyEmpty(
                                                Parameter.ServicePort,
                                                Parameter.LandscapeServerProtocol,
                                                Parameter.LandscapeServerType
                                        )
                                )
                        ),
                        Requirements.all(
                                WizardRequirement.allowing(InstallWizard.WizardPurpose.RECONFIGURATION),
                                new SelectionRequirement(SERVICE_PORT_DEPENDANTS),
                                Requirements.any(
                                        new PurposeRequirement(SERVICE_PORT_DEPENDANTS),
                                        ParameterRequirement.allowingAnyEmpty(
                                                Parameter.ServicePort
                                        )
                                )
                        )
                )
        );

        setCollector(InstallWizard.WizardMode.GRAPHIC, () ->
                new ServicePortPanel(wizard)
        );

        addValidator(new ServicePortValidator());
    }

    @Override
    protected void onInitialize() {
        ParameterAccess parameters = wizard.configuration().parameters();
        // Looks up the new version of a feature in the configuration. When the feature or its
        // version is missing, an empty Version from the no-argument constructor is used instead of
        // failing, so the take calls below always get an object.
        Function<FeatureKey, Version> getNewVersion = k -> {
            return wizard.configuration()
                    .features()
                    .find(k)
                    .map(Feature::getVersionNew)
                    .map(FeatureVersion::toVersion)
                    .orElseGet(Version::new);
        };

        // Fills ServicePort with its default proposal; the validators in ServicePortValidator
        // later read this parameter.
        parameters.proposeDefaultValue(Parameter.ServicePort);

        // SLD is tested before BOD_SLD, so when both are selected the first branch wins. The SLD
        // version is cut with take(3), while the BOD_SLD version is cut with take(4).
        if (FeatureKey.SLD.isSelected(wizard.configuration())) {
            parameters.setValue(Parameter.LandscapeServerProtocol, "https");
            parameters.setValue(Parameter.LandscapeServerType, "op");
            parameters.setValue(
                    Parameter.LandscapeServerVersion,
                    getNewVersion.apply(FeatureKey.SLD)
                            .take(3)
                            .toString()
            );
        } else if (FeatureKey.BOD_SLD.isSelected(wizard.configuration())) {
            // This branch sets only the type and the version, so LandscapeServerProtocol keeps
            // whatever value it already had.
            parameters.setValue(Parameter.LandscapeServerType, "od");
            parameters.setValue(
                    Parameter.LandscapeServerVersion,
                    getNewVersion.apply(FeatureKey.BOD_SLD)
                            .take(4)
                            .toString()
            );
        } else {
            // With neither SLD variant selected, protocol and type are both set to none and
            // LandscapeServerVersion is left unchanged.
            parameters.setValue(Parameter.LandscapeServerProtocol, "none");
            parameters.setValue(Parameter.LandscapeServerType, "none");
        }
    }

    /**
     * Groups the port checks, added in the order presence, number, range, availability.
     * RangeValidator reads the value with asLong, so it comes after the number check.
     */
    final static class ServicePortValidator extends DefaultValidator {

        final static private TString
                MSG_EMPTY = Translation.of("ServicePort.port.check.empty"),
                MSG_NOT_NUMBER = Translation.of("ServicePort.port.check.number"),
                MSG_OUT_OF_RANGE = Translation.of("ServicePort.port.check.number.range"),
                MSG_OCCUPIED = Translation.of("validation.port.occupied");

        ServicePortValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.ServicePort, MSG_EMPTY));
            addValidator(ParameterValidator.expectingNumber(Parameter.ServicePort, MSG_NOT_NUMBER));
            addValidator(new RangeValidator());
            addValidator(new AvailabilityValidator());
        }

        private class RangeValidator extends DefaultValidator {

            @Override
            protected void onValidate(WizardContext context) throws ValidationException {
                long value = context.parameters().asLong(Parameter.ServicePort);

                // On-demand Windows and Linux configurations accept any positive number. Zero or a
                // negative value is reported with the not-a-number message rather than the range
                // message.
                if (context.configuration() instanceof OnDemandWindowsConfiguration) {
                    if (value > 0) {
                        return;
                    }
                    throw new ParameterValidationException(Parameter.ServicePort, MSG_NOT_NUMBER);
                }

                if (context.configuration() instanceof OnDemandLinuxConfiguration) {
                    if (value > 0) {
                        return;
                    }
                    throw new ParameterValidationException(Parameter.ServicePort, MSG_NOT_NUMBER);
                }

                // Other configurations accept 8443 or a port from 10000 upwards
                if (value == 8443) {
                    return;
                }

                // Outside on-demand, only 8443 or 10000 through 65535 pass. For example, 8443 and
                // 10000 are accepted, while 9000 and 65536 throw the out-of-range message.
                if (value >= 10000 && value <= 65535) {
                    return;
                }

                throw new ParameterValidationException(Parameter.ServicePort, MSG_OUT_OF_RANGE);
            }
        }

        /**
         * Runs only when its requirement holds, namely the purpose requirement on the dependant
         * features restricted to INSTALL. The port is therefore probed on the target machine only
         * for that purpose.
         */
        private class AvailabilityValidator extends DefaultValidator {

            AvailabilityValidator() {
                addRequirement(
                        new PurposeRequirement(SERVICE_PORT_DEPENDANTS)
                                .allowing(Purpose.INSTALL)
                );
            }

            @Override
            protected void onValidate(WizardContext context) throws ValidationException {
                // The raw string is passed to isPortOccupied, and the same string fills the
                // occupied message. For example, a busy 40000 yields that message formatted with
                // 40000.
                String port = context.parameters().getValue(Parameter.ServicePort);
                if (context.targetMachine().accessSystem().isPortOccupied(port)) {
                    throw new ValidationException(MSG_OCCUPIED.format(port));
                }
            }
        }
    }
}
