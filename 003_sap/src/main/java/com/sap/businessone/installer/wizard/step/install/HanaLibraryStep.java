/*
 * Probes the target database for AFL libraries, a running script server and a web dispatcher, and
 * records each result as a boolean parameter. onInitialize resets all three flags to false, and
 * onProcessData runs count queries over the stored HanaDatabaseConnection to set them. The three
 * validators each raise an INFO message when their flag is "false". The step itself runs for
 * installation or verification when XAPP or B1A is installed or verified.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.QueryResult;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.List;
import java.util.stream.Stream;

/** The step to check HANA libraries and services and set the flags if they are available or not. */
public final class HanaLibraryStep extends DefaultInstallWizardStep {

    /**
     * Each query returns a single count, and all three must be non-zero for AFL support to be
     * recorded.
     */
    private static final String[] TEST_QUERIES_AFL = new String[] {
        "SELECT count(*) FROM SYS.AFL_AREAS WHERE AREA_NAME = 'AFLPAL'",
        "SELECT count(*) FROM SYS.AFL_PACKAGES WHERE AREA_NAME = 'AFLPAL'",
        "SELECT count(*) FROM SYS.AFL_FUNCTIONS WHERE AREA_NAME = 'AFLPAL'"
    };

    private static final String[] TEST_QUERIES_SCRIPT_SERVER = new String[] {
        "SELECT count(*) FROM M_SERVICES WHERE SERVICE_NAME = 'scriptserver' AND ACTIVE_STATUS = 'YES'"
    };

    private static final String[] TEST_QUERIES_WEBDISPATCHER = new String[] {
        "SELECT count(*) FROM M_SERVICES WHERE SERVICE_NAME = 'webdispatcher' AND ACTIVE_STATUS = 'YES'"
    };

    /**
     * Creates the object.
     * @param wizard The link to the installer's wizard instance.
     */
    public HanaLibraryStep(final InstallWizard wizard) {
        super(wizard, "installer-step-hana-database-libraries");

        super.setRequirement(Requirements.all(
            WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION,
                InstallWizard.WizardPurpose.VERIFICATION),
            new PurposeRequirement(FeatureKey.XAPP, FeatureKey.B1A).allowing(Purpose.INSTALL, Purpose.VERIFY)));

        super.addValidator(new HanaAflValidator());
        super.addValidator(new HanaScriptServerValidator());
        super.addValidator(new HanaWebDispatcherValidator());
    }

    @Override
    protected void onInitialize() {
        ParameterAccess parameters = super.wizard.configuration().parameters();
        // Because the flags start as false, a run that never reaches onProcessData leaves every
        // support flag false.
        parameters.setValue(Parameter.HanaSupportsAFL, false);
        parameters.setValue(Parameter.HanaSupportsScriptServer, false);
        parameters.setValue(Parameter.HanaSupportsWebDispatcher, false);
    }

    @Override
    protected void onProcessData() {
        ParameterAccess parameters = super.wizard.configuration().parameters();
        
        SystemAccess system = super.getMachine().accessSystem();

        // check that the target hana contains the AFL libraries and a running script server
        parameters.setValue(Parameter.HanaSupportsAFL, this.checkQueries(TEST_QUERIES_AFL));
        parameters.setValue(Parameter.HanaSupportsScriptServer, this.checkQueries(TEST_QUERIES_SCRIPT_SERVER));

        String hanaAddress = parameters.getValue(Parameter.HanaDatabaseServer);
        String hanaPort = parameters.getValue(Parameter.HanaDatabaseServerPort);
        // The dispatcher port is 43 followed by the second and third characters of the database
        // port, so 30215 gives 4302. The port string needs at least three characters, otherwise
        // substring throws.
        String dispatcherPort = "43" + hanaPort.substring(1, 3);

        // True only when an active webdispatcher service exists and the database server address is
        // reachable on the derived port.
        parameters.setValue(Parameter.HanaSupportsWebDispatcher,
            this.checkQueries(TEST_QUERIES_WEBDISPATCHER) && system.isAddressReachable(hanaAddress, dispatcherPort));
    }

    /**
     * Each call deserializes the connection parameter and connects through the wizard's machine.
     * When no connection is stored, it throws IllegalStateException instead of returning an empty
     * result.
     */
    private List<QueryResult> runHanaQuery(final String query) {
        ParameterAccess parameters = super.wizard.configuration().parameters();
        DatabaseAccess dbServer = parameters.deserialize(Parameter.HanaDatabaseConnection, DatabaseConnection.class)
            .map(super.wizard.getMachine()::connect)
            .orElseThrow(() -> new IllegalStateException("No database connection is available"));
        return QueryResult.parse(dbServer.executeQuery(query));
    }

    /**
     * Takes the first row's value of each query, or -1 when a query returns no rows, and is true
     * unless some value equals "0". Counts 3, 5, 0 give false, and an empty result counts as
     * present. The stream is lazy, so queries after the first 0 are not run.
     */
    private boolean checkQueries(final String... queries) {
        return Stream.of(queries)
            .map(this::runHanaQuery)
            .map(result -> result.stream().findFirst().map(QueryResult::getValue).orElse("-1"))
            .noneMatch("0"::equals);
    }

    /**
     * onValidate always throws, so whether the INFO message appears depends only on the two
     * requirements: XAPP or B1A with INSTALL or VERIFY, and HanaSupportsAFL equal to "false".
     */
    static final class HanaAflValidator extends DefaultValidator {

        HanaAflValidator() {
            super.addRequirement(new PurposeRequirement(FeatureKey.XAPP, FeatureKey.B1A)
                .allowing(Purpose.INSTALL, Purpose.VERIFY));
            super.addRequirement(ParameterRequirement.allowingValue(Parameter.HanaSupportsAFL, "false"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            throw new ValidationException(ValidationException.Severity.INFO,
                Translation.of("validation.hana.support.afl.missing"));
        }
    }

    /**
     * Same pattern as the AFL check, keyed on HanaSupportsScriptServer being "false".
     */
    static final class HanaScriptServerValidator extends DefaultValidator {

        HanaScriptServerValidator() {
            super.addRequirement(new PurposeRequirement(FeatureKey.XAPP, FeatureKey.B1A)
                .allowing(Purpose.INSTALL, Purpose.VERIFY));
            super.addRequirement(ParameterRequirement.allowingValue(Parameter.HanaSupportsScriptServer, "false"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            throw new ValidationException(ValidationException.Severity.INFO,
                Translation.of("validation.hana.support.scriptserver.not.running"));
        }
    }

    /**
     * Unlike the other two checks, this one requires only XAPP with no purpose list, and its flag
     * requirement is built with the ParameterRequirement constructor.
     */
    static final class HanaWebDispatcherValidator extends DefaultValidator {

        HanaWebDispatcherValidator() {
            super.addRequirement(new PurposeRequirement(FeatureKey.XAPP));
            super.addRequirement(new ParameterRequirement(Parameter.HanaSupportsWebDispatcher, "false"));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            throw new ValidationException(ValidationException.Severity.INFO,
                Translation.of("validation.hana.support.webdispatcher.not.running"));
        }
    }
}
