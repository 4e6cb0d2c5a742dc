/*
 * Detects known License and SLD server configuration problems on Linux and runs a repair script
 * for each one found. Each of the three nested validators runs one shell check function. When any
 * result of that check is not SUCCESS, the validator adds a "<feature key>:<problem>" id to the
 * ProblemsToRepair parameter. The step's afterValidate then reads that parameter as a list and
 * hands each id to fixProblem. An id only leads to a repair if it equals one of fixProblem's case
 * labels; otherwise it is skipped without effect.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.requirement.system.OsRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

import java.util.List;
import java.util.Set;

public final class RepairDetectionStep extends DefaultInstallWizardStep {

  /**
   * Registers the three validators in this order; each of their afterValidate hooks can add an id
   * to the shared ProblemsToRepair parameter.
   */
  public RepairDetectionStep(InstallWizard wizard) {
    super(wizard, "installer-step-repair-detect");
    addValidator(new HanaClientCompatibilityValidator());
    addValidator(new SldConnectionUrlValidator());
    addValidator(new LicenseConnectionUrlValidator());
  }

  @Override
  protected void afterValidate() {
    // Uses the list as stored when this hook runs; an empty list means no repair script is
    // executed.
    List<String> problems = wizard.configuration().parameters().asList(Parameter.ProblemsToRepair);
    problems.forEach(this::fixProblem);
  }

  /**
   * Maps one problem id to a repair script, passing the id as FEATURE_PROBLEMS and the
   * installation folder as USER_INSTALL_DIR. Both License ids share LicenseServer_repair.sh, so
   * when OLD_LIB and DB_URL are both listed the script runs twice, once per id. Unknown ids reach
   * the empty default and do nothing.
   */
  private void fixProblem(String id) {
    Configuration config = wizard.configuration();
    ShellAccess shell = wizard.getMachine().accessShell();
    switch (id) {
      case "B1ServerToolsLicense:OLD_LIB":
      case "B1ServerToolsLicense:DB_URL": {
        ShellScript script = new ShellScript("/LicenseServer_repair.sh");
        script.setVariable("FEATURE_PROBLEMS", id);
        script.setVariable("USER_INSTALL_DIR", config, Parameter.InstallationFolder);
        shell.execute(script);
        break;
      }
      case "B1ServerToolsSLD:DB_URL": {
        ShellScript script = new ShellScript("/SLD_repair.sh");
        script.setVariable("FEATURE_PROBLEMS", id);
        script.setVariable("USER_INSTALL_DIR", config, Parameter.InstallationFolder);
        shell.execute(script);
        break;
      }
      default:
    }
  }

  /**
   * Runs check_hana_client_compatibility from WizardChecks_hana.sh and records the License OLD_LIB
   * id on failure. Its requirements cover Linux, the INSTALLATION wizard purpose, a selected
   * License feature with the UPGRADE purpose, and an installed License version below
   * VERSION_930_PL03.
   */
  final static class HanaClientCompatibilityValidator extends ScriptFunctionValidator {

    HanaClientCompatibilityValidator() {
      super("/WizardChecks_hana.sh", "check_hana_client_compatibility");
      addRequirement(OsRequirement.allowingLinux());
      addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
      addRequirement(new SelectionRequirement(FeatureKey.LICENSE));
      addRequirement(new PurposeRequirement(FeatureKey.LICENSE).allowing(Purpose.UPGRADE));
      addRequirement(new LicenseServerVersionRequirement());
    }

    @Override
    protected void beforeValidate(WizardContext context, ShellFunction function) {
      // Passes the HanaClient64Path and InstallationFolder parameters to the shell function as
      // variables before it runs.
      function.setVariable("HDB_CLIENT_PATH", context.parameters(), Parameter.HanaClient64Path)
          .setVariable("USER_INSTALL_DIR", context.parameters(), Parameter.InstallationFolder);
    }

    @Override
    protected void afterValidate(WizardContext context, List<CheckResult> results) {
      // An empty result list also satisfies allMatch, so no problem is recorded when the check
      // returns no results.
      if (results.stream().allMatch(result -> result.hasStatus(CheckResult.Status.SUCCESS))) {
        return;
      }
      // Adding to a set keeps the id unique even if the check fails again; setValue then stores
      // the merged set back into the parameter.
      Set<String> problems = context.parameters().asSet(Parameter.ProblemsToRepair);
      problems.add(String.format("%s:OLD_LIB", FeatureKey.LICENSE.getKey()));
      context.parameters().setValue(Parameter.ProblemsToRepair, problems);
    }

    /**
     * Holds when the installed License version is lower than VERSION_930_PL03. If the License
     * feature is not found, a new FeatureVersion is converted instead, so the outcome for a
     * missing feature depends on what that default converts to.
     */
    final static class LicenseServerVersionRequirement implements Requirement {

      private static final Version VERSION_930_PL03 = new Version(9, 30, 130, 3);

      @Override
      public boolean evaluate(WizardContext context) {
        Version currentVersion = context.features().find(FeatureKey.LICENSE)
            .map(Feature::getVersionInstalled)
            .orElseGet(FeatureVersion::new)
            .toVersion();
        return currentVersion.isLowerThan(VERSION_930_PL03);
      }
    }
  }

  /**
   * Runs check_sld_configuration_url and records the SLD DB_URL id on failure. Unlike the HANA
   * check, it requires only Linux and a selected SLD feature, with no purpose or version
   * requirement.
   */
  final static class SldConnectionUrlValidator extends ScriptFunctionValidator {

    SldConnectionUrlValidator() {
      super("/WizardChecks_sld.sh", "check_sld_configuration_url");
      addRequirement(OsRequirement.allowingLinux());
      addRequirement(new SelectionRequirement(FeatureKey.SLD));
    }

    @Override
    protected void beforeValidate(WizardContext context, ShellFunction function) {
      function.setVariable("USER_INSTALL_DIR", context.parameters(), Parameter.InstallationFolder);
    }

    @Override
    protected void afterValidate(WizardContext context, List<CheckResult> results) {
      if (results.stream().allMatch(result -> result.hasStatus(CheckResult.Status.SUCCESS))) {
        return;
      }
      Set<String> problems = context.parameters().asSet(Parameter.ProblemsToRepair);
      problems.add(String.format("%s:DB_URL", FeatureKey.SLD.getKey()));
      context.parameters().setValue(Parameter.ProblemsToRepair, problems);
    }
  }

  /**
   * Same shape as the SLD check, but it calls check_license_configuration_url from the same
   * WizardChecks_sld.sh script. On failure it records the License DB_URL id, which fixProblem
   * repairs with LicenseServer_repair.sh.
   */
  final static class LicenseConnectionUrlValidator extends ScriptFunctionValidator {

    LicenseConnectionUrlValidator() {
      super("/WizardChecks_sld.sh", "check_license_configuration_url");
      addRequirement(OsRequirement.allowingLinux());
      addRequirement(new SelectionRequirement(FeatureKey.LICENSE));
    }

    @Override
    protected void beforeValidate(WizardContext context, ShellFunction function) {
      function.setVariable("USER_INSTALL_DIR", context.parameters(), Parameter.InstallationFolder);
    }

    @Override
    protected void afterValidate(WizardContext context, List<CheckResult> results) {
      if (results.stream().allMatch(result -> result.hasStatus(CheckResult.Status.SUCCESS))) {
        return;
      }
      Set<String> problems = context.parameters().asSet(Parameter.ProblemsToRepair);
      problems.add(String.format("%s:DB_URL", FeatureKey.LICENSE.getKey()));
      context.parameters().setValue(Parameter.ProblemsToRepair, problems);
    }
  }
}
