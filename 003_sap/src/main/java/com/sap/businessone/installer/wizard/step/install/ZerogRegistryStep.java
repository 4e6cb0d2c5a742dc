/*
 * Detects a previous installation recorded in the ZeroG registry and turns it into feature and
 * parameter state for a fresh installation. onInitialize clears the static problem flags, loads
 * the registry and clears the root feature's selection. It then runs server tools detection and,
 * only if that succeeds, B1A detection. Both mark the features they find as installed and
 * selected, and record problems in flags instead of throwing. The nested validators read those
 * static flags and the registry's corrupted state, so they report what the latest initialization
 * found.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.ZerogRegistry;
import com.sap.businessone.installer.exceptions.MissingRPMPackageException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.utils.ParseXML;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;

public final class ZerogRegistryStep extends DefaultInstallWizardStep {

  // fields used by Validators
  static boolean corruptedPreviousInstallationRPM = false;
  /**
   * Static, so shared by every instance of the step; the detection code sets them and only
   * onInitialize resets them.
   */
  static boolean missingB1Package = false;
  static boolean missingBasicPackages = false;
  static boolean corruptedPreviousInstallationSLDConfig = false;
  static boolean corruptedPreviousInstallationTomcatConfig = false;

  private static final WizardLogger LOGGER = LoggerFactory.getLogger(ZerogRegistryStep.class);

  public ZerogRegistryStep(InstallWizard wizard) {
    super(wizard, "installer-step-zerog");

    // Only installation runs look for a previous registry-recorded installation; other purposes
    // skip the step.
    this.setRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));

    this.addValidator(new ZerogFileValidator());
    this.addValidator(new PreviousInstallationValidator());
    this.addValidator(new PackagesValidator());
  }

  @Override
  protected void onInitialize() {
    // reset

    corruptedPreviousInstallationRPM = false;
    missingB1Package = false;
    missingBasicPackages = false;
    corruptedPreviousInstallationSLDConfig = false;
    corruptedPreviousInstallationTomcatConfig = false;

    // The registry is loaded into this context, and both detection methods read and write through
    // it.
    WizardContext context = new DefaultWizardContext(wizard);
    ZerogRegistry.load(context);

    // default behavior
    context.features().getRoot().setSelection(false);

    // Server tools detection goes first because it sets InstallationFolder and restores
    // parameters; when it fails, B1A detection is skipped and its flag stays set for the
    // validators.
    if (!detectAvailabilityOfServerTools(context)) {
      return;
    }

    if (!detectAvailabilityOfB1A(context)) {
      return;
    }
  }

  /**
   * If none of the seven features is available, nothing is done. If only some are available, the
   * package is flagged incomplete. If all are available and B1A was detected, it checks that no
   * RPM of the B1A tree is installed. It then records the old folder and marks all seven as
   * installed at the derived patch level and selected.
   */
  private static boolean detectAvailabilityOfB1A(WizardContext context) {
    FeatureKey[] b1aFeatures =
        new FeatureKey[] {
          FeatureKey.B1A_COMMON,
          FeatureKey.B1A_OLAP,
          FeatureKey.B1A_ENT_SEARCH,
          FeatureKey.B1A_SRVC_CONFIG,
          FeatureKey.B1A_SRVC_DASH,
          FeatureKey.B1A_SRVC_REPLI,
          FeatureKey.B1A_PRED_ANALYS
        };

    // A feature counts as available when it exists and has a non-empty new version; a missing
    // feature falls back to EMPTY and counts as unavailable.
    Predicate<FeatureKey> isAvailable =
        featureKey ->
            !context
                .features()
                .find(featureKey)
                .map(Feature::getVersionNew)
                .orElse(FeatureVersion.EMPTY)
                .isEmpty();

    long b1aCount = Arrays.stream(b1aFeatures).filter(isAvailable).count();

    // not available and not expected - standard behavior
    if (b1aCount == 0) {
      return true;
    }

    // partially available - not allowed
    if (b1aCount < b1aFeatures.length) {
      LOGGER.log(context, Level.SEVERE, "B1A Package is not complete");
      missingB1Package = true;
      return false;
    }

    // available from zerog file, but not detected on disk - standard behavior
    if (!ZerogRegistry.isB1ADetected()) {
      return true;
    }

    try {
      // Any RPM reported installed anywhere in the B1A feature tree marks the previous
      // installation as corrupted.
      if (detectRPMs(context, FeatureKey.B1A.getObject(context.configuration()))) {
        corruptedPreviousInstallationRPM = true;
        return false;
      }

      // mark as detected installation folder
      context
          .parameters()
          .setValue(Parameter.AnalyticsInstallFolderB1AOld, ZerogRegistry.getInstallationB1AFolder());

      // get version patch from zerog file
      FeatureVersion patchVersion =
          getPatchVersionFromB1AVersion(context).orElse(FeatureVersion.V901_PL00);

      // mark as installed, but don't mark as selected
      for (FeatureKey key : b1aFeatures) {
        // Every B1A feature gets the same installed patch level, which is V901_PL00 when the
        // registry version cannot be mapped.
        key.getObject(context.configuration()).setVersionInstalled(patchVersion);
      }

      // mark all packages to be selected - not detected by default
      for (FeatureKey key : b1aFeatures) {
        key.getObject(context.configuration()).setSelection(true);
      }
    } catch (MissingRPMPackageException e) {
      LOGGER.log(context, Level.SEVERE, "Object not found ", e);
      missingB1Package = true;
      return false;
    }

    return true;
  }

  /**
   * Returns true when there is nothing to restore or restoring succeeded. It returns false with a
   * flag set when a server tools RPM is found installed or a required package is missing. On
   * success it sets the installation folder, selects registry-listed features and reads the SLD
   * and Tomcat config files.
   */
  private static boolean detectAvailabilityOfServerTools(WizardContext context) {
    // time to detect Server Tools packages
    // check if serverTools are available from zerog file, but not detected on disk - standard
    // behavior
    if (!ZerogRegistry.isServerToolsDetected()) {
      return true;
    }

    try {
      // set JAVA64 and SUPPORT features dummy versions

      if (!FeatureKey.JAVA64.getObject(context.configuration()).isInstalled()) {
        // Set only when no installed version exists, unlike COMMON below, which is always
        // overwritten.
        FeatureKey.JAVA64.getObject(context.configuration()).setVersionInstalled(FeatureVersion.V901_PL00);
      }

      if (!FeatureKey.SUPPORT.getObject(context.configuration()).isInstalled()) {
        FeatureKey.SUPPORT.getObject(context.configuration()).setVersionInstalled(FeatureVersion.V901_PL00);
      }

      // set COMMON features dummy version
      FeatureKey.COMMON.getObject(context.configuration()).setVersionInstalled(FeatureVersion.V901_PL00);

      if (detectRPMs(context, FeatureKey.SERVER_TOOLS.getObject(context.configuration()))) {
        corruptedPreviousInstallationRPM = true;
        return false;
      }

    } catch (MissingRPMPackageException ex) {
      // not every required RPM was found
      missingBasicPackages = true;
      return false;
    }

    // TOMCAT is resolved in its own try, so its absence is logged at INFO and does not fail
    // detection.
    try {
      // Set TOMCAT feature dummy version
      FeatureKey.TOMCAT.getObject(context.configuration()).setVersionInstalled(FeatureVersion.V901_PL00);
    } catch (MissingRPMPackageException ex) {
      // TOMCAT was not found. Would pose an issue, but not necessarily a blocker.
      LOGGER.log(context, Level.INFO, "Object not found: " + ex.getFeature());
    }

    // Must come before the config readers, which build their file paths from InstallationFolder.
    context.parameters().setValue(Parameter.InstallationFolder, ZerogRegistry.getInstallationFolder());

    // general mechanism of detecting available features based on keys from ZeroG Registry

    Feature root = context.features().getRoot();
    // Registry keys unknown to the feature tree are ignored. Each matching feature is marked
    // installed at V901_PL00 and selected again after onInitialize cleared the root's selection.
    ZerogRegistry.getInstalledFeatureKeys().stream()
        .filter(key -> root.hasKey(key))
        .map(key -> root.getByKey(key))
        .forEach(
            f -> {
              f.setVersionInstalled(FeatureVersion.V901_PL00);
              f.setSelection(true);
            });

    // reuse previous parameters
    readParametersFromSldConfig(context);
    readParametersFromTomcatConfig(context);

    return true;
  }

  /**
   * Depth-first: children are checked before the feature itself, and the first key the target
   * system reports as installed ends the search with true.
   */
  private static boolean detectRPMs(WizardContext context, Feature feature) {
    for (Feature child : feature.children()) {
      if (detectRPMs(context, child)) {
        return true;
      }
    }
    return context.targetMachine().accessSystem().isInstalled(feature.getKey());
  }

  // maps the B1A version from the zerog file to a patch level
  private static Optional<FeatureVersion> getPatchVersionFromB1AVersion(LoggingContext context) {
    Optional<Version> patchVersion = Version.parse(ZerogRegistry.getB1AVersion());

    if (patchVersion.isPresent() && patchVersion.get().size() == 4) {

      if (patchVersion.get().compareTo(new Version(1, 1, 0, 3)) < 0) {
        return Optional.of(FeatureVersion.V901_PL00);
      } else if (patchVersion.get().compareTo(new Version(1, 1, 1, 20)) < 0) {
        return Optional.of(FeatureVersion.V901_PL01);
      } else if (patchVersion.get().compareTo(new Version(1, 1, 1, 103)) <= 0) {
        return Optional.of(FeatureVersion.V901_PL02);
      } else if (patchVersion.get().compareTo(new Version(1, 1, 999, 999)) < 0) {
        return Optional.of(FeatureVersion.V901_PL04);
      }

      int first = patchVersion.get().get(0);
      int third = patchVersion.get().get(2);

      if ((first == 901 || first == 902000) && third == 9) {
        return Optional.of(FeatureVersion.V901_PL09);
      } else if (first == 902000 && third == 10) {
        return Optional.of(FeatureVersion.V901_PL10);
      } else {
        LOGGER.finest(context, "Unable to detect patch level revision from zerog file - unknown version.");
        return Optional.empty();
      }

    } else {
      LOGGER.finest(
          context,
          "Unable to detect patch level revision from zerog file - wrong version string length (expected 4 numbers).");
      return Optional.empty();
    }
  }

  /**
   * Restores database connection parameters from the SLD config. The Resource url is split into
   * server, port, database name and instance number, and the user name and password are decrypted
   * before being stored.
   */
  private static void readParametersFromSldConfig(WizardContext context) {
    ParameterAccess parameters = context.parameters();
    Machine machine = context.targetMachine();
    FilesystemAccess filesystem = machine.accessFilesystem();

    String userInstallDir = parameters.getValue(Parameter.InstallationFolder);

    String xmlConfigSld =
        filesystem
            .getFile(userInstallDir + "/ServerTools/SLD/conf/sld.xml")
            .getAbsolutePath();

    try {
      String url = ParseXML.parseXmlFile(machine, xmlConfigSld, "Resource", "url");

      // For example, a URL with host dbhost, port 30015 and database SLDDATA yields those three
      // groups, and regexPort turns 30015 into instance number 00. replaceAll returns its input
      // unchanged on no match, so a port outside the 3xx15 form is stored whole as the instance
      // number.
      String regexUrl = "^jdbc\\:sap\\:\\/\\/([^:/]+)\\:(\\d+)\\/(\\w+)$";
      String regexPort = "^3(\\d{2})15$";

      String hanaServerAddr = url.replaceAll(regexUrl, "$1");
      String hanaServerPort = url.replaceAll(regexUrl, "$2");
      String sldDatabase = url.replaceAll(regexUrl, "$3");
      String hanaInstNumber = hanaServerPort.replaceAll(regexPort, "$1");

      String hanaServerUser = ParseXML.parseXmlFile(machine, xmlConfigSld, "Resource", "username");
      String hanaServerPasswd = ParseXML.parseXmlFile(machine, xmlConfigSld, "Resource", "password");
      hanaServerUser = machine.accessTools().decrypt(hanaServerUser);
      hanaServerPasswd = machine.accessTools().decrypt(hanaServerPasswd);

      parameters.setValue(Parameter.HanaDatabaseServer, hanaServerAddr);
      parameters.setValue(Parameter.HanaDatabaseServerPort, hanaServerPort);
      parameters.setValue(Parameter.HanaDatabaseInstanceNumber, hanaInstNumber);
      parameters.setValue(Parameter.SldDatabaseName, sldDatabase);
      parameters.setValue(Parameter.HanaDatabaseUserID, hanaServerUser);
      parameters.setValue(Parameter.HanaDatabasePassword, hanaServerPasswd);
    } catch (NullPointerException e) {
      // A NullPointerException from the reads is treated as the file being absent; it counts as
      // corruption only when SLD is selected for upgrade.
      LOGGER.log(machine, Level.INFO, xmlConfigSld + "doesn't exist!");
      if (FeatureKey.SLD.isSelectedFor(context.configuration(), Purpose.UPGRADE)) {
        corruptedPreviousInstallationSLDConfig = true;
      }
    }
  }

  /**
   * Restores the service port from the Connector element of the Tomcat server.xml. A
   * NullPointerException is handled like the SLD reader, again keyed on SLD being selected for
   * upgrade.
   */
  public static void readParametersFromTomcatConfig(WizardContext context) {
    ParameterAccess parameters = context.parameters();
    Machine machine = context.targetMachine();
    FilesystemAccess filesystem = machine.accessFilesystem();

    String userInstallDir = parameters.getValue(Parameter.InstallationFolder);

    String xmlConfigTomcat =
        filesystem
            .getFile(userInstallDir + "/Common/tomcat/conf/server.xml")
            .getAbsolutePath();

    try {
      String servicePort = ParseXML.parseXmlFile(machine, xmlConfigTomcat, "Connector", "port");
      parameters.setValue(Parameter.ServicePort, servicePort);

    } catch (NullPointerException e) {
      LOGGER.log(machine, Level.INFO, xmlConfigTomcat + "doesn't exist!");
      if (FeatureKey.SLD.isSelectedFor(context.configuration(), Purpose.UPGRADE)) {
        corruptedPreviousInstallationTomcatConfig = true;
      }
    }
  }

  // Validators

  static final class ZerogFileValidator extends DefaultValidator {
    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
      // Depends only on the registry's own corrupted state, not on the static flags.
      if (ZerogRegistry.isCorrupted()) {
        throw new ValidationException(Translation.getString("validation.file.zerog"));
      }
    }
  }

  /**
   * Reports at most one problem: RPM corruption first, then the SLD config, then the Tomcat
   * config.
   */
  static final class PreviousInstallationValidator extends DefaultValidator {
    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
      if (corruptedPreviousInstallationRPM) {
        throw new ValidationException(Translation.of("validation.installation.previous.corrupted.rpm"));
      } else if (corruptedPreviousInstallationSLDConfig) {
        throw new ValidationException(Translation.of("validation.installation.previous.corrupted.sld"));
      } else if (corruptedPreviousInstallationTomcatConfig) {
        throw new ValidationException(
            Translation.of("validation.installation.previous.corrupted.tomcat"));
      }
    }
  }

  /**
   * Missing basic packages are reported in preference to an incomplete B1A package.
   */
  static final class PackagesValidator extends DefaultValidator {
    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
      if (missingBasicPackages) {
        throw new ValidationException(Translation.of("validation.missing.basic_packages"));
      } else if (missingB1Package) {
        throw new ValidationException(Translation.of("validation.missing.b1a_packages"));
      }
    }
  }
}
