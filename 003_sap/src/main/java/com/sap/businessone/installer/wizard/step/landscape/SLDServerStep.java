/*
 * Collects where the landscape server (SLD) lives and how to log on to it, then records which SLD
 * version is reachable. The step applies to installation or reconfiguration when SLD or one of its
 * dependant features is involved. It also needs a "connect" landscape, a purpose on a dependant,
 * or an empty connection parameter. onInitialize proposes "none" for protocol and server type.
 * onProcessData queries the SLD version through SLDInstallerToolHandler and stores it in
 * LandscapeServerVersion, the value the version validators read. Each nested validator adds its
 * own requirements, so only the ones whose conditions match the current configuration take part.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.SldServerPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.requirement.system.OsRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.SLDValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

import java.util.logging.Level;
import java.util.regex.Pattern;

public final class SLDServerStep extends DefaultInstallWizardStep {

    /**
     * Feature keys whose selection or purpose pulls this step in. The same array feeds both a
     * SelectionRequirement and a PurposeRequirement in the constructor.
     */
    public static final FeatureKey[] SLD_DEPENDANTS = {
            FeatureKey.LICENSE,
            FeatureKey.JOB_SERVICE,
            FeatureKey.MOBILE_SERVICE,
            FeatureKey.XAPP,
            FeatureKey.SERVER_COMMON_DB,
            FeatureKey.SERVER_DEMO_DB,
            FeatureKey.BCK_BackupService,
            FeatureKey.B1A_COMMON,
            FeatureKey.B1_SERVICE_LAYER_COMPONENT,
            FeatureKey.SLD_AGENT
    };

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(SLDServerStep.class);

    public SLDServerStep(final InstallWizard installWizard) {
        super(installWizard, "installer-step-sld-server");

        // All three groups must hold. The first is the wizard purpose. The second is that a
        // dependant is selected or a purpose on SLD itself holds. The third is that the landscape
        // is "connect", a dependant has a purpose, or at least one of the six connection
        // parameters is still empty.
        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION, InstallWizard.WizardPurpose.RECONFIGURATION),
                Requirements.any(
                    new SelectionRequirement(SLD_DEPENDANTS),
                    new PurposeRequirement(FeatureKey.SLD)
                ),
                Requirements.any(
                    ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect"),
                    new PurposeRequirement(SLD_DEPENDANTS),
                    ParameterRequirement.allowingAnyEmpty(
                        Parameter.LandscapeServerProtocol,
                        Parameter.LandscapeServerType,
                        Parameter.LandscapeServerAddress,
                        Parameter.LandscapeServerPort,
                        Parameter.SiteUserID,
                        Parameter.SiteUserPassword
                    )
                )
        ));

        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SldServerPanel(installWizard));

        // Several of these validators throw with INFO severity, and others add requirements so
        // that they only run for on-premise ("op") or on-demand ("od") server types.
        addValidator(new SldLocationValidator());
        addValidator(new SldCredentialsValidator());
        addValidator(new SLDValidator());
        addValidator(new VersionValidator());
        addValidator(new ServiceLayerForMobileServiceSeparatedBoxValidator());
        addValidator(new SLDCreateValuesChangedValidator());
        addValidator(new SLDConnectToODValidator());
        addValidator(new OnDemandVersionValidator());
        addValidator(new SldAgentVersionValidator());
        addValidator(new SldODCommonDBSharedFolderValidator());
        addValidator(new SLDLoopbackAddressValidator());
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        parameters.propose(Parameter.LandscapeServerProtocol, "none");
        parameters.propose(Parameter.LandscapeServerType, "none");
    }

    @Override
    protected void onProcessData() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        final FeatureAccess features = wizard.configuration().features();

        // Prepare context
        String instTmpDir = getMachine().accessShell().getEnv("INSTALL_SCRIPT_TEMP_DIR");
        String url = parameters.toString("%s:%s", Parameter.LandscapeServerAddress, Parameter.LandscapeServerPort);
        // Evaluates to false when the configuration has no SLD feature at all, not only when SLD
        // is present but not installed.
        boolean sldExistsLocal = features.find(FeatureKey.SLD).map(Feature::isInstalled).orElse(false);
        boolean sldExistsRemote = parameters.compare(Parameter.LandscapeInstallationType, "connect");

        // If SLD is installed locally or it is going to be connected to remotely
        if (sldExistsLocal || sldExistsRemote) {
            // Get SLD version and store it in LandscapeServerVersion
            String versionAvailable = SLDInstallerToolHandler.getVersion(getMachine(), instTmpDir, url);
            parameters.setValue(Parameter.LandscapeServerVersion, versionAvailable);
        }
    }

    /**
     * Its nested validators check that an address is given and that the port is given and numeric.
     * onValidate adds the range check on top.
     */
    static final class SldLocationValidator extends DefaultValidator {

        private static final TString MSG_SERVER_EMPTY = Translation.of("validation.sld.location.server.empty");
        private static final TString MSG_PORT_EMPTY = Translation.of("validation.sld.location.port.empty");
        private static final TString MSG_PORT_NUMBER = Translation.of("validation.sld.location.port.number");
        private static final TString MSG_PORT_RANGE = Translation.of("validation.sld.location.port.range");

        SldLocationValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.LandscapeServerAddress, MSG_SERVER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.LandscapeServerPort, MSG_PORT_EMPTY));
            addValidator(ParameterValidator.expectingNumber(Parameter.LandscapeServerPort, MSG_PORT_NUMBER));
        }

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {
            final long port = context.parameters().asLong(Parameter.LandscapeServerPort);

            // Accepts ports 1 to 65535 inclusive. For example, 0 and 70000 both raise
            // MSG_PORT_RANGE, while 65535 passes.
            if (port < 1l || port > 65535l) {
                throw new ValidationException(MSG_PORT_RANGE);
            }
        }

    }

    static final class SldCredentialsValidator extends DefaultValidator {

        private static final TString MSG_USER_EMPTY = Translation.of("validation.sld.credentials.user.empty");
        private static final TString MSG_PASSWORD_EMPTY = Translation.of("validation.sld.credentials.password.empty");

        SldCredentialsValidator() {
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserID, MSG_USER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(Parameter.SiteUserPassword, MSG_PASSWORD_EMPTY));
        }

    }

    /**
     * Applies only when connecting to an existing on-premise ("op") SLD. It requires that SLD to
     * be at least the package version of the SUPPORT feature.
     */
    static final class VersionValidator extends DefaultValidator {

        VersionValidator() {
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect"));
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "op"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {

            // Without a SUPPORT feature there is nothing to compare against, so validation fails
            // with ERROR severity.
            final Feature common = context.features().find(FeatureKey.SUPPORT).orElseThrow(
                    () -> new ValidationException(ValidationException.Severity.ERROR, "Current package version couldn't be determined!")
            );
            final ParameterAccess parameters = context.parameters();

            // Get current version based on purpose of the feature
            String iVersion = common.hasPurpose(Purpose.INSTALL)
                    ? common.getVersionNew().toDBString()
                    : common.getVersionInstalled().toDBString();

            String sVersion = parameters.getValue(Parameter.LandscapeServerVersion);

            LOGGER.log(
                    context,
                    Level.FINEST,
                    "Required SLD version : " + iVersion
            );
            LOGGER.log(
                    context,
                    Level.FINEST,
                    "Available SLD version: " + sVersion
            );

            // Compares the two version strings with String.compareTo, character by character. An
            // available version that sorts below the required one blocks the step.
            if (sVersion.compareTo(iVersion) < 0) {
                throw new ValidationException("Chosen SLD must be upgraded in order to continue");
            }

        }
    }

    /**
     * Applies when connecting to an on-demand ("od") SLD while the LICENSE feature is being
     * installed. The stored version string is parsed with the on-demand format before comparison.
     */
    static final class OnDemandVersionValidator extends DefaultValidator {

        private static final FeatureVersion REQUIRED_VERSION = new FeatureVersion(1, 10, 0, 6, -1);

        OnDemandVersionValidator() {
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect"));
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "od"));
            addRequirement(new PurposeRequirement(FeatureKey.LICENSE).allowing(Purpose.INSTALL));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            String sVersion = context.parameters().getValue(Parameter.LandscapeServerVersion);
            FeatureVersion version = FeatureVersion.fromODSLD(sVersion);

            LOGGER.log(
                    context,
                    Level.FINEST,
                    "Minimal required SLD version : " + REQUIRED_VERSION
            );
            LOGGER.log(
                    context,
                    Level.FINEST,
                    "Available SLD version: " + version.toString()
            );

            // Any parsed version ordering below FeatureVersion(1, 10, 0, 6, -1) fails the check.
            if (version.compareTo(REQUIRED_VERSION) < 0) {
                throw new ValidationException("Chosen OD SLD must be upgraded in order to continue");
            }
        }
    }

    /**
     * Applies when the server type is "op", SLD_AGENT is being installed, and SLD itself has
     * purpose NOTHING. In that case the chosen SLD version must not be lower than V930_PL00.
     */
    static final class SldAgentVersionValidator extends DefaultValidator {

        private static final Version REQUIRED_VERSION = FeatureVersion.V930_PL00.toVersion();

        SldAgentVersionValidator() {
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "op"));
            addRequirement(new PurposeRequirement(FeatureKey.SLD_AGENT).allowing(Purpose.INSTALL));
            addRequirement(new PurposeRequirement(FeatureKey.SLD).allowing(Purpose.NOTHING));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            String strVersion = context.parameters().getValue(Parameter.LandscapeServerVersion);
            // The pattern captures one digit, then two, then three. A string such as 930000 yields
            // the groups 9, 30 and 000. If parsing gives no result, a single-component version 0
            // is used instead.
            Version currentVersion = Version.parse(strVersion, Pattern.compile("(\\d)(\\d{2})(\\d{3})")).orElse(new Version(new int[]{0}));

            LOGGER.log(
                    context,
                    Level.FINEST,
                    "Minimal required SLD version : " + REQUIRED_VERSION
            );
            LOGGER.log(
                    context,
                    Level.FINEST,
                    "Available SLD version: " + currentVersion
            );

            if (currentVersion.isLowerThan(REQUIRED_VERSION)) {
                throw new ValidationException("SldAgent is incompatible with version of chosen SLD");
            }
        }
    }

    // SL Feature is registered on SLD
    static final class ServiceLayerForMobileServiceSeparatedBoxValidator extends DefaultValidator {

        /**
         * Applies when Mobile Service is fully selected and being installed, the landscape type is
         * empty or "connect", and Service Layer is not selected on this machine. In that case
         * Service Layer must already be registered on the SLD.
         */
        ServiceLayerForMobileServiceSeparatedBoxValidator() {
            addRequirement(new SelectionRequirement(FeatureKey.MOBILE_SERVICE).allowing(Selection.FULL));
            addRequirement(new PurposeRequirement(FeatureKey.MOBILE_SERVICE).allowing(Purpose.INSTALL));
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "", "connect"));
            addRequirement(new SelectionRequirement(FeatureKey.B1_SERVICE_LAYER_COMPONENT).allowing(Selection.NONE));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {

            final ParameterAccess parameters = context.parameters();
            final String user = parameters.getValue(Parameter.SiteUserID);
            final String pwd = parameters.getValue(Parameter.SiteUserPassword);
            final String url = parameters.isEmpty(Parameter.LandscapeServerProtocol)
                    ? parameters.toString("%s:%s", Parameter.LandscapeServerAddress, Parameter.LandscapeServerPort)
                    : parameters.toString("%s://%s:%s", Parameter.LandscapeServerProtocol, Parameter.LandscapeServerAddress, Parameter.LandscapeServerPort);

            if (!SLDInstallerToolHandler.isFeatureRegisteredOnSLD(
                    context.targetMachine(), url, user, pwd, FeatureKey.B1_SERVICE_LAYER_COMPONENT)) {
                // An unregistered Service Layer raises an INFO-severity message rather than an
                // error.
                throw new ValidationException(
                        ValidationException.Severity.INFO,
                        Translation.of("validation.mobileservice.serverlayer.missing")
                );
            }

        }

    }

    /**
     * Applies to an installation that creates a new SLD. It raises an INFO message when the SLD
     * address differs from LocalNetworkAddress, or the SLD port differs from ServicePort, which
     * ProtocolSelectionStep proposes as 80 or 443.
     */
    static final class SLDCreateValuesChangedValidator extends DefaultValidator {

        SLDCreateValuesChangedValidator() {
            addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "create"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {

            final ParameterAccess parameters = context.parameters();

            if (!parameters.compare(Parameter.LandscapeServerAddress, Parameter.LocalNetworkAddress) ||
                !parameters.compare(Parameter.LandscapeServerPort, Parameter.ServicePort)) {
                throw new ValidationException(
                        ValidationException.Severity.INFO,
                        Translation.of("validation.SLD.create.values.changed")
                );
            }

        }

    }

    /**
     * Linux only. It runs the shell function test_sld_address_loopback from /WizardChecks_sld.sh
     * against the entered SLD address.
     */
    static final class SLDLoopbackAddressValidator extends ScriptFunctionValidator {

        SLDLoopbackAddressValidator() {
            super("/WizardChecks_sld.sh", "test_sld_address_loopback");
            addRequirement(OsRequirement.allowingLinux());
        }

        @Override
        protected void beforeValidate(final WizardContext context, final ShellFunction function) {
            // Passes the address taken from the parameters and fixes the reported severity at INFO
            // through the TEST_LOOPBACK_SEVERITY variable.
            function
                    .setVariable("LANDSCAPE_SERVER_ADDRESS", context.parameters(), Parameter.LandscapeServerAddress)
                    .setVariable("TEST_LOOPBACK_SEVERITY", "INFO");
        }

    }

    // SLD will be connected to OD SLD
    static final class SLDConnectToODValidator extends DefaultValidator {

        /**
         * Applies when SLD is being installed and connected to an "od" server.
         */
        SLDConnectToODValidator() {
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect"));
            addRequirement(new PurposeRequirement(FeatureKey.SLD).allowing(Purpose.INSTALL));
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "od"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // Throws unconditionally once the requirements hold. Unlike the INFO validators it
            // passes no explicit severity, only the translated message.
            throw new ValidationException(Translation.of("validation.SLD.connect.OD.warning"));
        }

    }

    // Informs that CommonDB and shared folder actions are skipped when installing them against an OnDemand SLD
    static final class SldODCommonDBSharedFolderValidator extends DefaultValidator {

        /**
         * Applies to an installation against an "od" server where the purpose requirement on
         * SERVER_COMMON_DB and SERVER_SHARE with INSTALL holds.
         */
        SldODCommonDBSharedFolderValidator() {
            addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
            addRequirement(new PurposeRequirement(FeatureKey.SERVER_COMMON_DB, FeatureKey.SERVER_SHARE)
                    .allowing(Purpose.INSTALL));
            addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "od"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // Fires on every validation that passes the requirements, and only ever with INFO
            // severity.
            throw new ValidationException(
                    ValidationException.Severity.INFO,
                    Translation.of("validation.SLD.CommonShr.od.actions.skipped")
            );
        }

    }
}
