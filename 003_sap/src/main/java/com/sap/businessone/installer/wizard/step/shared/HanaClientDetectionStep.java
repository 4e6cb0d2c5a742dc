/*
 * Finds the HANA database client on a Linux target and records its paths. Initialization seeds the
 * default client folder and hdbsql path; processing runs the find_hana_client shell function and,
 * on exit code 0, overwrites the path, SQL and version parameters with the script's output,
 * otherwise it keeps the defaults and logs. The validators then require both paths, check the
 * client folder through a script and, once server address, port, user and password are all set,
 * test the server response through hdbsql.
 */
package com.sap.businessone.installer.wizard.step.shared;

import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaClient64SQL;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabasePassword;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseServer;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseServerPort;
import static com.sap.businessone.installer.configuration.parameters.Parameter.HanaDatabaseUserID;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.machine.access.shell.CheckResult.Status;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.system.OsRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

import java.util.List;
import java.util.stream.Stream;

public final class HanaClientDetectionStep extends DefaultInstallWizardStep {

  private static final WizardLogger LOGGER = LoggerFactory.getLogger(HanaClientDetectionStep.class);

  public HanaClientDetectionStep(final InstallWizard wizard) {
    super(wizard, "installer-step-hana-client-detection");
    // The step is limited to Linux targets by its requirement.
    setRequirement(OsRequirement.allowingLinux());

    addValidator(ParameterValidator.expectingAnyValue(Parameter.HanaClient64Path, Translation.of("validation.hana.client.missing")));
    addValidator(ParameterValidator.expectingAnyValue(Parameter.HanaClient64SQL, Translation.of("validation.hana.client.hdbsql.missing")));
    addValidator(new HanaClientFolderValidator());
    addValidator(new InitialHanaResponseValidator());
  }

  @Override
  protected void onInitialize() {
    setDefaultValues(wizard.configuration().parameters());
  }

  /**
   * Seeds both paths on each initialization; HanaClient64Version gets no default and is only set
   * when the search succeeds.
   */
  private void setDefaultValues(final ParameterAccess parameters) {
    parameters.setValue(Parameter.HanaClient64Path, "/usr/sap/hdbclient");
    parameters.setValue(Parameter.HanaClient64SQL, "/usr/sap/hdbclient/hdbsql");
  }

  @Override
  protected void onProcessData() {
    final ParameterAccess parameters = wizard.configuration().parameters();
    final Machine machine = getMachine();
    // Only exit code 0 counts as a successful search; any other code leaves the seeded defaults in
    // place.
    final ReturnValue result = machine.accessShell().execute(new ShellFunction("/WizardUtils_hana.sh", "find_hana_client"));
    if (result.hasCode(0)) {
      // Each value is read from the script output under the parameter's toString() name, so the
      // script must emit keys matching those names.
      Stream.of(Parameter.HanaClient64Path, Parameter.HanaClient64SQL, Parameter.HanaClient64Version)
          .forEach(p -> parameters.setValue(p, result.getOutputData(p.toString())));
    } else {
      LOGGER.info(wizard, "No HDB client installation was found. Using default path.");
    }
  }

  static final class HanaClientFolderValidator extends ScriptFunctionValidator {

    HanaClientFolderValidator() {
      super("/WizardChecks_hana.sh", "check_hana_client_folder");
    }

    @Override
    protected void beforeValidate(final WizardContext context, final ShellFunction function) {
      // Passes the current HanaClient64Path parameter to the check script as HDB_CLIENT_PATH.
      function.setVariable("HDB_CLIENT_PATH", context.parameters(), Parameter.HanaClient64Path);
    }

  }

  static final class InitialHanaResponseValidator extends ScriptFunctionValidator {

    InitialHanaResponseValidator() {
      super("/WizardChecks_hana.sh", "check_hana_server_response");
      addRequirement(ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServer));
      addRequirement(ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServerPort));
      addRequirement(ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseUserID));
      addRequirement(ParameterRequirement.allowingAnyValue(Parameter.HanaDatabasePassword));
    }

    @Override
    protected void beforeValidate(final WizardContext context, final ShellFunction function) {
      // Server address, port, user and password come from the parameters gated by the requirements
      // above; user and password are set with an extra true flag.
      function
        .setVariable("HDB_CLIENT_SQL", context.parameters().getValue(HanaClient64SQL))
        .setVariable("HANA_SERVER_ADDRESS", context.parameters().getValue(HanaDatabaseServer))
        .setVariable("HANA_SERVER_PORT", context.parameters().getValue(HanaDatabaseServerPort))
        .setVariable("HANA_SERVER_USER", context.parameters().getValue(HanaDatabaseUserID), true)
        .setVariable("HANA_SERVER_PASSWD", context.parameters().getValue(HanaDatabasePassword), true);
      // Gives the script CODE_10_STATUS with the value INFO and CODE_10_MESSAGE_ID with the key
      // for invalid credentials.
      function
        .setVariable("CODE_10_STATUS", "INFO")
        .setVariable("CODE_10_MESSAGE_ID", "validation.hana.connection.credentials.invalid.info");
    }

    @Override
    protected void afterValidate(final WizardContext context, final List<CheckResult> results) {
      // The password is kept only if every result is SUCCESS, which also holds for an empty result
      // list; any other status, INFO included, clears it so a new password must be entered before
      // the check can pass.
      if (results.stream().map(CheckResult::getStatus).allMatch(Status.SUCCESS::equals)) {
        return;
      }
      context.parameters().clear(Parameter.HanaDatabasePassword);
    }

  }

}
