/*
 * Lets the user choose whether the license server runs standalone, as primary or as secondary
 * node, and checks that choice. The step applies during installation or reconfiguration while the
 * PurposeRequirement for the LICENSE feature holds. Initialization defaults the node to standalone
 * and proposes the action "register"; onProcessData then sets the action from the chosen node.
 * Validators are added in this order: a non-empty node, a minimum installed version when upgrading
 * a primary or secondary node, primary address and numeric port for a secondary node, and for that
 * node a reachability and version check of the primary server.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.LicenseServerModePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.logging.Level;
import java.util.regex.Pattern;

public final class LicenseServerModeStep extends DefaultInstallWizardStep {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(LicenseServerModeStep.class);

    /**
     * These are the exact strings stored in LicenseServerNode; the switch in onProcessData and the
     * validator requirements match against them.
     */
    private static final String STANDALONE = "standalone";
    private static final String PRIMARY = "primary";
    private static final String SECONDARY = "secondary";

    public LicenseServerModeStep(final InstallWizard wizard) {
        super(wizard, "installer-step-license-server-mode");

        this.setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION,
                        InstallWizard.WizardPurpose.RECONFIGURATION),
                new PurposeRequirement(FeatureKey.LICENSE)));
        this.setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new LicenseServerModePanel(wizard));

        addValidator(ParameterValidator.expectingAnyValue(Parameter.LicenseServerNode,
                Translation.of("validation.licenseserver.node.empty")));
        addValidator(new NodeSelectionValidator());
        addValidator(new MasterNodeValuesValidator());
        addValidator(new LicenseServerVersionValidator());
    }

    @Override
    protected void onInitialize() {
        // A missing LICENSE feature counts as Purpose.NOTHING, so the default node below is then
        // marked confirmed rather than assumed.
        final Purpose licensePurpose = wizard.configuration().features().find(FeatureKey.LICENSE)
                .map(Feature::getPurpose).orElse(Purpose.NOTHING);
        
        final ParameterAccess parameters = wizard.configuration().parameters();
        
        // Only an empty node is defaulted to standalone; it is marked ASSUMED when the license
        // server is being installed and CONFIRMED for any other purpose, e.g. reconfiguring an
        // existing server.
        if(parameters.isEmpty(Parameter.LicenseServerNode)) {
            parameters.setValue(Parameter.LicenseServerNode, STANDALONE);
            parameters.setState(Parameter.LicenseServerNode,
                    licensePurpose == Purpose.INSTALL ? Parameter.ParameterState.ASSUMED
                            : Parameter.ParameterState.CONFIRMED);
        }
        
        // "register" is only a proposal here; onProcessData overwrites it for standalone and
        // secondary nodes and leaves the current value for primary.
        parameters.propose(Parameter.LicenseServerAction, "register");
    }

    @Override
    protected void onProcessData() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        
        // Standalone always registers, secondary always gets "none", primary keeps its current
        // action; a value matching no case changes nothing.
        switch (parameters.getValue(Parameter.LicenseServerNode)) {
        case STANDALONE: // standalone node
            parameters.setValue(Parameter.LicenseServerAction, "register");
            break;
        case PRIMARY: // master node
            break;
        case SECONDARY:
            parameters.setValue(Parameter.LicenseServerAction, "none");
            break;
        }
    }

    /**
     * Applies only to primary or secondary nodes while the LICENSE feature is being upgraded.
     */
    static final class NodeSelectionValidator extends DefaultValidator {

        private static final TString MSG_UNDETERMINED =
                TString.exact("Current package version couldn't be determined!");
        private static final TString MSG_UNSUPPORTED =
                Translation.of("validation.licenseserver.node.unsupported");

        NodeSelectionValidator() {
            addRequirement(ParameterRequirement.allowingValue(Parameter.LicenseServerNode, PRIMARY, SECONDARY));
            addRequirement(new PurposeRequirement(FeatureKey.LICENSE).allowing(Purpose.UPGRADE));
        }

        @Override
        protected void onValidate(final WizardContext context)
                throws ValidationException {
            // An unknown installed version falls back to FeatureVersion.EMPTY; a version equal to
            // EMPTY is reported with ERROR severity, and any version below V920_HA is rejected as
            // unsupported for primary or secondary mode.
            final FeatureVersion currentVersion = context.features()
                    .find(FeatureKey.LICENSE).map(Feature::getVersionInstalled)
                    .orElse(FeatureVersion.EMPTY);
            if (currentVersion.compareTo(FeatureVersion.EMPTY) == 0) {
                throw new ValidationException(ValidationException.Severity.ERROR, MSG_UNDETERMINED);
            } else if (currentVersion.compareTo(FeatureVersion.V920_HA) < 0) {
                throw new ValidationException(MSG_UNSUPPORTED);
            }
        }
    }

    /**
     * Only for a secondary node: the primary's address and port must be present and the port must
     * be a number; the empty-port check is added before the number check.
     */
    static final class MasterNodeValuesValidator extends DefaultValidator {

        private static final TString MSG_ADDRESS_EMPTY =
                Translation.of("validation.licenseserver.node.address.empty");
        private static final TString MSG_PORT_EMPTY =
                Translation.of("validation.licenseserver.node.port.empty");
        private static final TString MSG_PORT_NOT_NUMBER =
                Translation.of("validation.licenseserver.node.port.invalid");

        MasterNodeValuesValidator() {
            addRequirement(ParameterRequirement.allowingValue(
                    Parameter.LicenseServerNode, SECONDARY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.LicenseServerPrimaryAddress,
                    MSG_ADDRESS_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.LicenseServerPrimaryPort,
                    MSG_PORT_EMPTY));
            addValidator(ParameterValidator.expectingNumber(Parameter.LicenseServerPrimaryPort,
                    MSG_PORT_NOT_NUMBER));
        }
    }

    /**
     * Uses the same secondary-node requirement as MasterNodeValuesValidator and reads the same
     * address and port to contact the primary server.
     */
    static final class LicenseServerVersionValidator extends DefaultValidator {

        LicenseServerVersionValidator() {
            addRequirement(ParameterRequirement.allowingValue(
                    Parameter.LicenseServerNode, SECONDARY));
        }

        @Override
        protected void onValidate(final WizardContext context)
                throws ValidationException {
            final String lsAddress = context.parameters().getValue(Parameter.LicenseServerPrimaryAddress);
            final String lsPort = context.parameters().getValue(Parameter.LicenseServerPrimaryPort);

            // Reachability is tested first, so an unreachable primary gives its own message
            // instead of a failed version read.
            if (!context.targetMachine().accessSystem().isAddressReachable(lsAddress, lsPort)) {
                throw new ValidationException(Translation
                        .getString("validation.licenseserver.unreachable"));
            }

            // Runs the read_license_version function of WizardUtils_sld.sh with address and port;
            // any exit code other than 0 means the version could not be read.
            final ReturnValue result = context.targetMachine().accessShell().execute(
                    new ShellFunction("/WizardUtils_sld.sh", "read_license_version"), lsAddress, lsPort);
            if (!result.hasCode(0)) {
                throw new ValidationException(Translation
                        .getString("validation.licenseserver.version.undetermined"));
            }

            // The output must contain a version in three dot-separated digit groups, e.g. "1.2.3";
            // output without such a match is reported as undetermined.
            final Version version = Version.parse(result.getOutput(), Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)"))
                    .orElseThrow(() -> new ValidationException(
                            Translation.getString("validation.licenseserver.version.undetermined")));

            // The required version is the new version of the COMMON feature; if that feature is
            // missing, validation fails with ERROR severity.
            final FeatureVersion fVersion = context.features().find(FeatureKey.COMMON)
                    .map(Feature::getVersionNew).orElseThrow(() -> new ValidationException(
                            ValidationException.Severity.ERROR,
                            "Current package version couldn't be determined!"));
            // Builds a FeatureVersion from the three parsed numbers, with -1 in its two remaining
            // positions.
            final FeatureVersion licVersion =
                    new FeatureVersion(version.get(0), version.get(1), version.get(2), -1, -1);

            LOGGER.log(context, Level.FINEST, "Required License version : " + fVersion);
            LOGGER.log(context, Level.FINEST, "Available License version: " + licVersion);

            // The two versions are compared by their toDBString forms as strings; the primary's
            // license version must not sort below the package's COMMON version.
            if (licVersion.toDBString().compareTo(fVersion.toDBString()) < 0) {
                throw new ValidationException(Translation
                        .getString("validation.licenseserver.version.incorrect"));
            }
        }
    }
}
