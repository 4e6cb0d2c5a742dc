/*
 * Sets the default service user and group to b1service0. For a COMMON feature with the INSTALL or
 * UPGRADE purpose, it also collects other numbered b1service accounts from /etc/passwd and
 * /etc/group into the two cleanup parameters as space-separated names.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public final class B1ServiceUserAndGroupStep extends DefaultInstallWizardStep {

  public B1ServiceUserAndGroupStep(InstallWizard wizard) {
    super(wizard, "installer-step-b1-service-user-group");
  }

  @Override
  protected void onInitialize() {
    ParameterAccess parameters = wizard.configuration().parameters();

    parameters.setValue(Parameter.B1ServiceUser, "b1service0");
    parameters.setValue(Parameter.B1ServiceGroup, "b1service0");

    // Without a COMMON feature, or when hasPurpose is false for INSTALL and UPGRADE, this method
    // leaves the cleanup parameters unset.
    wizard.configuration().features().find(FeatureKey.COMMON).ifPresent(feature -> {
      boolean shouldCheckExistingUsersAndGroups = feature.hasPurpose(
          Purpose.INSTALL, Purpose.UPGRADE
      );

      if (shouldCheckExistingUsersAndGroups) {
        parameters.setValue(
            Parameter.B1ServiceUsersCleanUp,
            findNonDefaultUserAndGroup("/etc/passwd", "b1service", "b1service0")
        );
        parameters.setValue(
            Parameter.B1ServiceGroupsCleanUp,
            findNonDefaultUserAndGroup("/etc/group", "b1service", "b1service0")
        );
      }
    });
  }

  /**
   * Example: lines starting "b1service0:x:", "b1service2:x:" and "b1serviceadm:x:" yield
   * "b1service2". The default is dropped, and the last fails the base-plus-digits match. The first
   * filter needs a non-colon first character and a colon with text on both sides, so blank lines
   * are skipped. An unreadable file returns an empty string, the same result as no match.
   */
  String findNonDefaultUserAndGroup(String path, String baseString, String defaultString) {
    try {
      List<String> lines = getMachine().accessFilesystem().getFileLines(path);

      return lines.stream()
          .map(String::trim)
          .filter(line -> line.matches("[^:].+:.+"))
          .map(line -> line.split(":")[0])
          .filter(name -> !name.equals(defaultString))
          .filter(name -> name.matches(baseString + "\\d+"))
          .collect(Collectors.joining(" "));

    } catch (IOException ex) {
      return "";
    }
  }
}
