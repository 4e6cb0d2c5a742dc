/*
 * Collects and checks the HANA database server connection for the installer wizard. The
 * constructor's requirement decides when the step applies, and its validators check the collected
 * values. onPreInitialize rebuilds the serialized connection from existing values, and
 * onInitialize proposes the local network address as the server. onProcessData then normalizes the
 * server address, sets whether the server is local or remote, and derives the internal parameters
 * from the port. Most validators run a function from a shell check script with parameter values
 * passed as variables, while a few check in process by connecting to the database or the landscape
 * server.
 */
package com.sap.businessone.installer.wizard.step.shared;

import static com.sap.businessone.installer.configuration.parameters.Parameter.AvailableDatabases;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaClient64Path;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaClient64SQL;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaClient64Version;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseConnection;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseInstanceNumber;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseLocation;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabasePassword;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseServer;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseServerPort;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseURL;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseUserID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseVersion;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaInstancePath;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaLinuxGroup;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaLinuxUser;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaSystemID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeInstallationType;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerPort;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerProtocol;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerType;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LicenseServerNode;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LocalNetworkAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserPassword;
import static com.sap.businessone.installer.wizard.requirement.Requirements.all;
import static com.sap.businessone.installer.wizard.requirement.Requirements.any;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.exceptions.ValidationException.Severity;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.HanaDatabasePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.system.LocalAddressRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;
import com.sap.businessone.installer.wizard.validator.system.hana.HanaSchemaValidator;

/**
 * Wizard step for the HANA server connection, whose validators are nested static classes
 * registered in the one-argument constructor.
 */
public class HanaDatabaseStep extends DefaultInstallWizardStep {

    /**
     * Features whose involvement, through PurposeRequirement, makes the step apply during
     * installation.
     */
    private static final FeatureKey[] HANA_DEPENDANTS_INSTALL = {
        FeatureKey.SLD,
        FeatureKey.BOD_SLD,
        FeatureKey.XAPP,
        FeatureKey.SERVER_SHARE,
        FeatureKey.B1A,
        FeatureKey.B1_SERVICE_LAYER_COMPONENT,
        FeatureKey.MOBILE_SERVICE
    };

    /**
     * Features that make the step apply during uninstallation; the entries currently match the
     * installation list but are kept as a separate array.
     */
    private static final FeatureKey[] HANA_DEPENDANTS_UNINSTALL = {
        FeatureKey.SLD,
        FeatureKey.BOD_SLD,
        FeatureKey.XAPP,
        FeatureKey.SERVER_SHARE,
        FeatureKey.B1A,
        FeatureKey.B1_SERVICE_LAYER_COMPONENT,
        FeatureKey.MOBILE_SERVICE
    };

    /**
     * Only passes the id to the superclass and registers no requirement, collector or validators,
     * so a caller using this constructor must set those itself.
     */
    public HanaDatabaseStep(InstallWizard wizard, String stepId) {
        super(wizard, stepId);
    }

    /**
     * Builds the standard step under a fixed step id, with the requirement, graphical collector
     * and full validator list set up below.
     */
    public HanaDatabaseStep(InstallWizard wizard) {
        this(wizard, "installer-step-hana-database");
        // The step applies if any one of five groups holds. For installation or uninstallation,
        // one of the dependant features is involved, or the license feature is involved with
        // LicenseServerNode set to primary or secondary. For reconfiguration, LicenseServerNode
        // has changed to primary or secondary while HanaDatabaseServer is still empty.
        setRequirement(any(
            all(
                WizardRequirement.allowing(WizardPurpose.INSTALLATION),
                new PurposeRequirement(HANA_DEPENDANTS_INSTALL)
            ),
            all(
                WizardRequirement.allowing(WizardPurpose.INSTALLATION),
                new PurposeRequirement(FeatureKey.LICENSE),
                ParameterRequirement.allowingValue(
                    LicenseServerNode,
                    "primary",
                    "secondary")
            ),
            all(
                WizardRequirement.allowing(WizardPurpose.UNINSTALLATION),
                new PurposeRequirement(HANA_DEPENDANTS_UNINSTALL)
            ),
            all(
                WizardRequirement.allowing(WizardPurpose.UNINSTALLATION),
                new PurposeRequirement(FeatureKey.LICENSE),
                ParameterRequirement.allowingValue(
                    LicenseServerNode,
                    "primary",
                    "secondary")
            ),
            all(
                WizardRequirement.allowing(WizardPurpose.RECONFIGURATION),
                ParameterRequirement.allowingAnyChange(LicenseServerNode),
                ParameterRequirement.allowingValue(
                    LicenseServerNode,
                    "primary",
                    "secondary"),
                ParameterRequirement.allowingAnyEmpty(HanaDatabaseServer)
            )
        ));
        // The panel is created through a supplier only when the graphical collector is actually
        // needed.
        setCollector(WizardMode.GRAPHIC, () -> new HanaDatabasePanel(wizard));
        // Validators are registered in this order, and each may add its own requirement that
        // limits when it applies.
        addValidator(new HanaDatabaseCredentialsValidator());
        addValidator(new HanaLocalInstanceValidator());
        addValidator(new HanaXappUtilsValidator());
        addValidator(new HanaResponseValidator());
        addValidator(new HanaResponseOnUninstallValidator());
        addValidator(new HanaPrivilegesValidator());
        addValidator(new MandatoryHanaVersionValidator());
        addValidator(new RecommendedHanaVersionValidator());
        addValidator(new HanaClientServerVersionValidator());
        addValidator(new HanaStatisticsServerValidator());
        addValidator(new HanaTracingImportExportValidator());
        addValidator(new DatabaseUserForAnalyticsValidator());
        // One schema check each for the SBOCOMMON and COMMON schemas.
        addValidator(new HanaSchemaValidator("SBOCOMMON"));
        addValidator(new HanaSchemaValidator("COMMON"));
        // One common-database check per consuming feature, each gated on that feature being
        // installed, reconfigured or upgraded.
        addValidator(new CommonDBValidator(FeatureKey.B1_SERVICE_LAYER_COMPONENT));
        addValidator(new CommonDBValidator(FeatureKey.B1A_COMMON));
        addValidator(new CommonDBValidator(FeatureKey.XAPP));
        addValidator(new CommonDBValidator(FeatureKey.MOBILE_SERVICE));
        // Checks that a service unit exists on an "od" landscape server.
        addValidator(new ServiceUnitValidator());
    }

    @Override
    protected final void onPreInitialize() {
        var parameters = wizard.configuration().parameters();
        if (parameters.isEmpty(HanaDatabaseConnection) && parameters.hasValue(HanaDatabaseServer)) {
           parameters.serialize(HanaDatabaseConnection, createConnection());
        }
    }

    @Override
    protected void onInitialize() {
        // Proposes the value of LocalNetworkAddress for HanaDatabaseServer.
        wizard.configuration().parameters().propose(HanaDatabaseServer, LocalNetworkAddress);
    }

    @Override
    protected void onProcessData() {
        // Loopback names are replaced by the network address because HanaLocalInstanceValidator
        // accepts a local server only if it equals LocalNetworkAddress. Without this, "localhost"
        // would be rejected.
        var parameters = wizard.configuration().parameters();
        if (parameters.compare(HanaDatabaseServer, "localhost", "127.0.0.1")) {
            parameters.setValue(HanaDatabaseServer, LocalNetworkAddress);
        }
        // Stores "local" or "remote" depending on whether the machine treats the server address as
        // one of its own.
        var localServer = getMachine().accessSystem().isAddressLocal(parameters.getValue(HanaDatabaseServer));
        parameters.setValue(HanaDatabaseLocation, localServer
            ? "local"
            : "remote");
        // Derives the instance number, URL, system id, OS user and group, install folder,
        // connection, version and schema list from the server and port.
        setInternalParameters(parameters, getMachine().accessShell());
    }

    private void setInternalParameters(ParameterAccess parameters, ShellAccess shell) {
        var address = parameters.getValue(HanaDatabaseServer);
        var port = parameters.getValue(HanaDatabaseServerPort);
        // Returns without changing any derived parameter when the port has fewer than five
        // characters. A port that passed the credentials pattern is always exactly five digits.
        if (port.length() < 5) { // not sufficient port value to parse
            return;
        }
        var hanaInstNum = port.substring(1,3);
        // The system id comes from a shell lookup by instance number, and it is also the key for
        // finding the install folder below.
        String hanaSysID = InstallerUtils.getHanaId(shell, hanaInstNum);
        parameters.setValue(HanaDatabaseInstanceNumber, hanaInstNum);
        parameters.setValue(HanaDatabaseURL, String.format("jdbc:sap://%s:%s", address, port));
        parameters.setValue(HanaSystemID, hanaSysID);
        parameters.setValue(HanaLinuxUser, InstallerUtils.getHanaUser(wizard.getMachine(), hanaInstNum));
        parameters.setValue(HanaLinuxGroup, InstallerUtils.getHanaGroup(wizard.getMachine(), hanaInstNum));
        var instanceFolder = findHanaInstallFolder(getMachine(), hanaSysID);
        parameters.setValue(HanaInstancePath, instanceFolder);
        // The fresh connection is serialized before connecting, so later validators deserialize
        // the same settings that were used here.
        var dbConnection = createConnection();
        parameters.serialize(HanaDatabaseConnection, dbConnection);
        var dbServer = getMachine().connect(dbConnection);
        // When the server reports no version, a Version built from the single component 0 is
        // stored instead, so the parameter is never left unset by this path.
        parameters.setValue(HanaDatabaseVersion, dbServer.getVersion().orElse(new Version(new int[]{0})).toString());
        parameters.setValue(AvailableDatabases, dbServer.getAllSchemas());
    }

    /**
     * Builds the connection from "server:port" and the user id and password currently held in the
     * parameters. It is called both before initialization and after data processing, so it always
     * reflects the latest values.
     */
    private DatabaseConnection createConnection() {
        var parameters = wizard.configuration().parameters();
        return DatabaseConnection
            .setLocation(parameters.toString(
                "%s:%s", HanaDatabaseServer, HanaDatabaseServerPort))
            .setCredentials(
                parameters.getValue(HanaDatabaseUserID),
                parameters.getValue(HanaDatabasePassword))
            .create();
    }

    /**
     * Runs find_hana_install_folder from the HANA utility script with the system id as its
     * argument. It returns the trimmed output on exit code 0, otherwise an empty string.
     */
    private String findHanaInstallFolder(Machine machine, String sysId) {
        var result = machine.accessShell().execute(new ShellFunction("/WizardUtils_hana.sh", "find_hana_install_folder"), sysId);
        return result.hasCode(0) ? result.getOutput().trim() : "";
    }

    /**
     * Runs check_commondb from the common-database check script. It applies only when the server
     * common database feature has purpose NOTHING, the given feature is installed, reconfigured or
     * upgraded, and the landscape server type is "op".
     */
    static final class CommonDBValidator extends ScriptFunctionValidator {

        CommonDBValidator(FeatureKey key) {
            super("/WizardChecks_commondb.sh", "check_commondb");
            addRequirement(new PurposeRequirement(FeatureKey.SERVER_COMMON_DB)
                .allowing(Purpose.NOTHING));
            addRequirement(new PurposeRequirement(key)
                .allowing(Purpose.INSTALL, Purpose.RECONFIGURE, Purpose.UPGRADE));
            addRequirement(ParameterRequirement.allowingValue(LandscapeServerType,
                "op"));
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            var parameters = context.parameters();
            function
                .setVariable("LANDSCAPE_SERVER_PROTOCOL", parameters, LandscapeServerProtocol)
                .setVariable("LANDSCAPE_SERVER_ADDRESS", parameters, LandscapeServerAddress)
                .setVariable("LANDSCAPE_SERVER_PORT", parameters, LandscapeServerPort)
                .setVariable("HANA_SERVER_ADDRESS", parameters, HanaDatabaseServer)
                .setVariable("HANA_SERVER_PORT", parameters, HanaDatabaseServerPort)
                .setVariable("HANA_SERVER_USER", parameters, HanaDatabaseUserID)
                .setVariable("HANA_SERVER_PASSWD", parameters, HanaDatabasePassword)
                .setVariable("SITE_USER", parameters, SiteUserID)
                .setVariable("SITE_PASSWD", parameters, SiteUserPassword)
                .setVariable("HDB_CLIENT_PATH", parameters, HanaClient64Path)
                .setVariable("COMMONDB_REQUIRED_BY", FeatureKey.getSeparatedNamesForSelectedKeys(
                    context.configuration(),
                    "; ",
                    FeatureKey.B1A_COMMON,
                    FeatureKey.B1_SERVICE_LAYER_COMPONENT,
                    FeatureKey.XAPP,
                    FeatureKey.MOBILE_SERVICE));
        }

    }

    /**
     * Groups the field-level checks on the server, port, user and password entered in the panel.
     */
    static final class HanaDatabaseCredentialsValidator extends DefaultValidator {

        private static final TString MSG_SERVER_EMPTY = Translation.of("HanaDatabasePanel.txt.server.check.empty");
        private static final TString MSG_PORT_EMPTY = Translation.of("HanaDatabasePanel.txt.port.check.empty");
        private static final TString MSG_PORT_NUMBER = Translation.of("HanaDatabasePanel.txt.port.check.number");
        private static final TString MSG_PORT_RANGE = Translation.of("HanaDatabasePanel.txt.port.check.number.range");
        private static final TString MSG_USER_EMPTY = Translation.of("HanaDatabasePanel.txt.user.check.empty");
        private static final TString MSG_USER_SYSTEM = Translation.of("HanaDatabasePanel.txt.user.check.system");
        private static final TString MSG_PASSWORD_EMPTY = Translation.of("HanaDatabasePanel.pwd.password.check.empty");

        HanaDatabaseCredentialsValidator() {
            addValidator(ParameterValidator.expectingAnyValue(HanaDatabaseServer, MSG_SERVER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(HanaDatabaseServerPort, MSG_PORT_EMPTY));
            // The port gets an empty check, a numeric check and then the pattern. The pattern
            // accepts 30015 (nn 00, suffix 15) and 30041 (X 4, Y 1). It rejects 39915 because nn
            // 99 is excluded, 30040 because Y cannot be 0, and 30013 because X must be 4 to 9.
            addValidator(ParameterValidator.expectingNumber(HanaDatabaseServerPort, MSG_PORT_NUMBER));
            // '3nn15' or '3nnXY' where nn is 00-98, X is 4-9 and Y is 1-9
            addValidator(ParameterValidator.expectingMatch(
                HanaDatabaseServerPort, "3([0-8][0-9]|9[0-8])(15|[4-9][1-9])", MSG_PORT_RANGE));
            addValidator(ParameterValidator.expectingAnyValue(HanaDatabaseUserID, MSG_USER_EMPTY));
            // A user id matching SYSTEM in any letter case produces a message with INFO severity.
            addValidator(ParameterValidator.expectingMismatch(HanaDatabaseUserID, "(?i)SYSTEM", Severity.INFO, MSG_USER_SYSTEM));
            addValidator(ParameterValidator.expectingAnyValue(HanaDatabasePassword, MSG_PASSWORD_EMPTY));
        }
    }

    /**
     * Runs check_hana_client_xapp_tools with the HANA client path, and only when the XAPP feature
     * is involved.
     */
    static final class HanaXappUtilsValidator extends ScriptFunctionValidator {

        HanaXappUtilsValidator() {
            super("/WizardChecks_hana.sh", "check_hana_client_xapp_tools");
            addRequirement(new PurposeRequirement(FeatureKey.XAPP));
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            function.setVariable("HDB_CLIENT_PATH", context.parameters(), HanaClient64Path);
        }

    }

    /**
     * Base class for script checks that need a live server login. beforeValidate is final and
     * passes the client SQL tool path, server address, port, user and password, so subclasses only
     * choose the script function and their requirements.
     */
    static abstract class AbstractHanaServerValidator extends ScriptFunctionValidator {

        AbstractHanaServerValidator(String script, String function) {
            super(script, function);
        }

        @Override
        protected final void beforeValidate(WizardContext context, ShellFunction function) {
            var parameters = context.parameters();
            function
                .setVariable("HDB_CLIENT_SQL", parameters, HanaClient64SQL)
                .setVariable("HANA_SERVER_ADDRESS", parameters, HanaDatabaseServer)
                .setVariable("HANA_SERVER_PORT", parameters, HanaDatabaseServerPort)
                .setVariable("HANA_SERVER_USER", parameters, HanaDatabaseUserID)
                .setVariable("HANA_SERVER_PASSWD", parameters, HanaDatabasePassword);
        }
    }

    // On uninstallation a failed connection (code 43) is reported with INFO status
    static class HanaResponseValidator extends ScriptFunctionValidator {

        /**
         * Adds no requirement of its own, so only the step's requirement limits when it runs.
         */
        HanaResponseValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_response");
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            var parameters = context.parameters();
            function
                .setVariable("HDB_CLIENT_SQL", parameters.getValue(HanaClient64SQL))
                .setVariable("HANA_SERVER_ADDRESS", parameters.getValue(HanaDatabaseServer))
                .setVariable("HANA_SERVER_PORT", parameters.getValue(HanaDatabaseServerPort))
                .setVariable("HANA_SERVER_USER", parameters.getValue(HanaDatabaseUserID), true)
                .setVariable("HANA_SERVER_PASSWD", parameters.getValue(HanaDatabasePassword), true);
            // Outside uninstallation, no CODE_43 variables are set, so the script's own handling
            // of code 43 applies.
            if (context.options().is(WizardPurpose.UNINSTALLATION)) {
                function
                    .setVariable("CODE_43_STATUS", "INFO")
                    .setVariable("CODE_43_MESSAGE_ID", "validation.hana.connection.failed.uninstall");
            }
        }
    }

    /**
     * Runs the same server response check, but only for uninstallation with landscape installation
     * type "create". It always reports code 43 at INFO level with a message id specific to that
     * case.
     */
    static class HanaResponseOnUninstallValidator extends ScriptFunctionValidator {

        HanaResponseOnUninstallValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_response");
            addRequirement(all(
                WizardRequirement.allowing(WizardPurpose.UNINSTALLATION),
                ParameterRequirement.allowingValue(
                    LandscapeInstallationType, "create")));
        }

        @Override
        protected void beforeValidate(WizardContext context, ShellFunction function) {
            var parameters = context.parameters();
            function
                .setVariable("HDB_CLIENT_SQL", parameters.getValue(HanaClient64SQL))
                .setVariable("HANA_SERVER_ADDRESS", parameters.getValue(HanaDatabaseServer))
                .setVariable("HANA_SERVER_PORT", parameters.getValue(HanaDatabaseServerPort))
                .setVariable("HANA_SERVER_USER", parameters.getValue(HanaDatabaseUserID), true)
                .setVariable("HANA_SERVER_PASSWD", parameters.getValue(HanaDatabasePassword), true);
                // Set unconditionally, since the requirement already restricts this validator to
                // uninstallation.
                function
                    .setVariable("CODE_43_STATUS", "INFO")
                    .setVariable("CODE_43_MESSAGE_ID", "validation.hana.connection.failed.sld.uninstall");
        }
    }

    /**
     * Checks the login user's privileges on the server, and only during installation.
     */
    static class HanaPrivilegesValidator extends AbstractHanaServerValidator {

        HanaPrivilegesValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_privileges");
            addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION));
        }

    }

    /**
     * Runs the statistics server check with the shared server login variables.
     */
    static final class HanaStatisticsServerValidator extends AbstractHanaServerValidator {

        HanaStatisticsServerValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_statisticsserver");
        }

    }

    /**
     * Runs the trace import and export check with the shared server login variables.
     */
    static final class HanaTracingImportExportValidator extends AbstractHanaServerValidator {

        HanaTracingImportExportValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_trace_importexport");
        }

    }

    /**
     * Base class for version checks, which compare the client version with HanaDatabaseVersion as
     * written by setInternalParameters. beforeValidate is final, so subclasses only choose the
     * script function and their requirements.
     */
    static abstract class AbstractHanaVersionValidator extends ScriptFunctionValidator {

        AbstractHanaVersionValidator(String script, String function) {
            super(script, function);
        }

        @Override
        protected final void beforeValidate(WizardContext context, ShellFunction function) {
            function
                .setVariable("HDB_CLIENT_VERSION", context.parameters(), HanaClient64Version)
                .setVariable("HANA_DATABASE_VERSION", context.parameters(), HanaDatabaseVersion);
        }
    }

    /**
     * Runs the recommended version check with no extra requirement.
     */
    static final class RecommendedHanaVersionValidator extends AbstractHanaVersionValidator {

        RecommendedHanaVersionValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_version_recommended");
        }
    }

    /**
     * Runs the required version check, and only when the backup service feature is being installed
     * or upgraded.
     */
    static final class MandatoryHanaVersionValidator extends AbstractHanaVersionValidator {

        MandatoryHanaVersionValidator() {
            super("/WizardChecks_hana.sh", "check_hana_server_version_required");
            addRequirement(new PurposeRequirement(FeatureKey.BCK_BackupService)
                .allowing(Purpose.INSTALL, Purpose.UPGRADE));
        }

    }

    /**
     * Runs the script's comparison of the client version against the server version.
     */
    static final class HanaClientServerVersionValidator extends AbstractHanaVersionValidator {

        HanaClientServerVersionValidator() {
            super("/WizardChecks_hana.sh", "compare_hana_client_server_version");
        }

    }

    /**
     * Applies during installation or reconfiguration when the server address is local and no
     * selected feature is being upgraded. It then requires that address to equal
     * LocalNetworkAddress, so another local address of the machine is rejected.
     */
    static final class HanaLocalInstanceValidator extends DefaultValidator {

        HanaLocalInstanceValidator() {
            addRequirement(WizardRequirement.allowing(
                WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION)
            );
            addRequirement(new LocalAddressRequirement(HanaDatabaseServer));
            // The requirement fails as soon as any selected feature has the UPGRADE purpose.
            addRequirement(context -> context.features().getSelectedFeatures().stream()
                .noneMatch(f -> f.hasPurpose(Purpose.UPGRADE)));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            if (!context.parameters().compare(HanaDatabaseServer, LocalNetworkAddress)) {
                throw new ValidationException(Translation.of("validation.hana.address.local.network"));
            }
        }
    }

    /**
     * During installation of the B1A_COMMON feature, fails if a database user named COMMON already
     * exists on the server.
     */
    static final class DatabaseUserForAnalyticsValidator extends DefaultValidator {

        DatabaseUserForAnalyticsValidator() {
            addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION));
            addRequirement(new PurposeRequirement(FeatureKey.B1A_COMMON)
                .allowing(Purpose.INSTALL));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // A missing serialized connection throws IllegalStateException rather than
            // ValidationException, so this path expects onPreInitialize or onProcessData to have
            // stored one.
            var dbServer = context.parameters()
                .deserialize(HanaDatabaseConnection, DatabaseConnection.class)
                .map(context.targetMachine()::connect)
                .orElseThrow(() -> new IllegalStateException());
            if (dbServer.findUser("COMMON")) {
                throw new ValidationException(Translation.getString("validation.hana.database.user.b1a.common.exists"));
            }
        }

    }

    /**
     * Applies for installation or reconfiguration when the listed features are involved with the
     * INSTALL purpose and the landscape server type is "od". It checks the landscape server for a
     * service unit bound to this HANA server.
     */
    static final class ServiceUnitValidator extends DefaultValidator {

        ServiceUnitValidator() {
            addRequirement(WizardRequirement.allowing(
                WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION));
            addRequirement(new PurposeRequirement(
                FeatureKey.B1A, FeatureKey.MOBILE_SERVICE, FeatureKey.XAPP, FeatureKey.B1_SERVICE_LAYER_COMPONENT)
                .allowing(Purpose.INSTALL));
            addRequirement(ParameterRequirement.allowingValue(
                LandscapeServerType, "od"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            var parameters = context.parameters();
            var address = parameters.getValue(LandscapeServerAddress);
            var port = parameters.getValue(LandscapeServerPort);
            var user = parameters.getValue(SiteUserID);
            var pwd = parameters.getValue(SiteUserPassword);
            var sldProt = parameters.getValue(LandscapeServerProtocol);
            var url = String.format("%s://%s:%s", sldProt, address, port);
            var hanaServer = parameters.getValue(HanaDatabaseServer);
            var hanaPort = parameters.getValue(HanaDatabaseServerPort);
            var hanaUrl = String.format("%s:%s", hanaServer, hanaPort);
            var foundServiceUnit = SLDInstallerToolHandler.isServiceUnitExist(
                context.targetMachine(), url, user, pwd, hanaUrl);
            // A missing service unit is reported with INFO severity.
            if (!foundServiceUnit) {
                throw new ValidationException(Severity.INFO,
                    Translation.getString("validation.hana.database.SU.missing.info"));
            }
        }

    }

}
