/*
 * Runs the wizard step where the user picks which features to install, upgrade or uninstall. On
 * initialization it marks SERVER_SHARE as a dependency of an uninstalled common database,
 * recomputes which features are DISPLAY or DEFAULT for the current wizard purpose, and rebuilds
 * the selection from installed features and the saved SelectedFeatures parameter. When the step's
 * data is processed, the keys of non-SYSTEM features that have a purpose are written back to
 * SelectedFeatures, which the restore loop in initialization reads again on a later visit. Six
 * nested validators then check the selection; most of them add requirements on wizard purpose or
 * on the selection or purpose of particular features.
 */
package com.sap.businessone.installer.wizard.step.shared;

import static com.sap.businessone.installer.configuration.components.component.Feature.FeatureType.DEFAULT;
import static com.sap.businessone.installer.configuration.components.component.Feature.FeatureType.DISPLAY;
import static com.sap.businessone.installer.configuration.components.component.Feature.FeatureType.SYSTEM;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.B1A;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.B1_SERVICE_LAYER_COMPONENT;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.BCK_BackupService;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.LICENSE;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.MOBILE_SERVICE;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.SERVER_COMMON_DB;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.SERVER_HELP;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.SLD;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerPort;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SelectedFeatures;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserPassword;
import static com.sap.businessone.installer.exceptions.ValidationException.Severity.INFO;
import static com.sap.businessone.installer.utils.SLDInstallerToolHandler.isFeatureRegisteredOnSLD;
import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.exceptions.ParameterValidationException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.FeatureSelectionPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FeatureSelectionStep extends DefaultInstallWizardStep {

  public FeatureSelectionStep(final InstallWizard wizard) {
    super(wizard, "installer-step-selection-of-features");
    // The graphic collector is built by a supplier, so the FeatureSelectionPanel is only
    // constructed when the supplier is called.
    setCollector(WizardMode.GRAPHIC, () -> new FeatureSelectionPanel(wizard));
    addValidator(new SelectedFeaturesValidator());
    addValidator(new DataFilesValidator());
    addValidator(new UninstallDependencyValidator());
    addValidator(new ServiceLayerForMobileServiceOneBoxValidator());
    addValidator(new SLDWithoutLicenseServerValidator());
    addValidator(new SboHelpCompatibilityValidator());
  }

  @Override
  protected void onInitialize() {
    final OptionsAccess options = wizard.configuration().options();
    final FeatureAccess features = wizard.configuration().features();
    final ParameterAccess parameters = wizard.configuration().parameters();

    // If SboCommon is not installed, we should mark the SERVER_SHARE feature as a dependency
    features.find(FeatureKey.SERVER_COMMON_DB)
        .filter(sbocommon -> !sbocommon.isInstalled())
        .ifPresent(sbocommon ->
            features.find(FeatureKey.SERVER_SHARE)
                .ifPresent(sbocommon::addDependency));

    // Types are recomputed on every initialization; updateFeatureTypes first turns every DISPLAY
    // feature back to DEFAULT, so repeated visits do not pile up DISPLAY markings from an earlier
    // purpose.
    updateFeatureTypes();

    // For every purpose except installation the root selection is reset before installed features
    // and saved keys are applied.
    if (!options.is(WizardPurpose.INSTALLATION)) {
      features.getRoot().resetSelection();
    }
    // Outside uninstallation every installed feature is preselected; during uninstallation
    // installed features stay in their reset state and only keys from SelectedFeatures are
    // selected.
    if (!options.is(WizardPurpose.UNINSTALLATION)) {
      features.stream()
          .filter(f -> f.isInstalled())
          .forEach(f -> f.setSelection(true));
    }

    // Restore selection from the SelectedFeatures parameter
    for (final String key : parameters.asList(Parameter.SelectedFeatures)) {
      // Keys in the parameter that no longer exist in the feature tree are skipped rather than
      // failing.
      if (features.getRoot().hasKey(key)) {
        features.getRoot().getByKey(key).setSelection(true);
      }
    }
  }

  /**
   * Chooses which features get the DISPLAY type for the current wizard purpose, starting from a
   * state where no feature is DISPLAY.
   */
  private void updateFeatureTypes() {
    final FeatureAccess features = wizard.configuration().features();
    final Feature root = features.getRoot();

    features.stream()
        .filter(feature -> feature.hasType(DISPLAY))
        .forEach(feature -> feature.setType(DEFAULT));

    switch (wizard.configuration().options().wizardPurpose()) {
    // During installation only the direct children of B1A become DISPLAY; if B1A is absent the
    // empty list leaves every type unchanged.
    case INSTALLATION:
      features.find(FeatureKey.B1A)
          .map(Node::children)
          .orElse(emptyList())
          .forEach(child -> child.setType(DISPLAY));
      break;
    // During uninstallation the DEFAULT children of each top-level feature become DISPLAY, and
    // JOB_SERVICE is then forced to DEFAULT; this must follow the loop, otherwise the loop could
    // turn it into DISPLAY again.
    case UNINSTALLATION:
      for (final Feature rootChild : root.children()) {
        rootChild.children().stream()
            .filter(child -> child.getType() == DEFAULT)
            .forEach(child -> child.setType(DISPLAY));
      }
      features.find(FeatureKey.JOB_SERVICE).ifPresent(feature -> feature.setType(DEFAULT));
      break;
    // For any other purpose every DEFAULT feature in the whole tree becomes DISPLAY.
    default:
      root.toList().stream()
          .filter(feature -> feature.getType() == DEFAULT)
          .forEach(feature -> feature.setType(DISPLAY));
      break;
    }
  }

  @Override
  protected void onProcessData() {
    // Features without any purpose and SYSTEM features are left out, so only keys of user-relevant
    // features with an action are persisted for the restore loop in onInitialize.
    final List<String> keysToSelect = wizard.configuration().features().stream()
        .filter(Feature::hasAnyPurpose)
        .filter(feature -> !feature.hasType(SYSTEM))
        .map(Feature::getKey)
        .collect(Collectors.toList());
    wizard.configuration().parameters().setValue(Parameter.SelectedFeatures, keysToSelect);
  }

  /**
   * Passes as soon as SelectedFeatures has a value; otherwise a mode without interaction aborts
   * the run with STOP_NOTHING_SELECTED, while an interactive mode reports a parameter error so the
   * user can correct the selection.
   */
  static final class SelectedFeaturesValidator extends DefaultValidator {

    @Override
    protected void onValidate(final WizardContext context) throws ValidationException {
      if (context.parameters().hasValue(SelectedFeatures)) {
        return;
      }
      if (!context.options().wizardMode().allowsInteraction()) {
        throw new InstallerException(ReturnCode.STOP_NOTHING_SELECTED, "No valid Feature was selected.");
      }
      throw new ParameterValidationException(SelectedFeatures, Translation.of("FeatureSelection.check.selection.empty"));
    }

  }

  /**
   * Runs only for installation and checks that every data file listed by a selected feature exists
   * on the target machine; features with no data files are skipped.
   */
  static final class DataFilesValidator extends DefaultValidator {

    DataFilesValidator() {
      addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
    }

    @Override
    protected void onValidate(final WizardContext context) throws ValidationException {
      for (final Feature feature : context.features().getSelectedFeatures()) {
        if (feature.getDataFile().isEmpty()) {
          continue;
        }
        checkDataFiles(context.targetMachine(), feature.getName(), feature.getDataFile());
      }
    }

    /**
     * Each path is appended directly to the ORIG_PATH environment value with no separator added,
     * so "/inst" and "/data/a.bin" give "/inst/data/a.bin"; the first missing full path is
     * reported together with the feature name, and an empty result means every file was found.
     */
    private void checkDataFiles(final Machine machine, final String featureName,final List<String> paths) throws ValidationException {
      final String origPath = machine.accessShell().getEnv("ORIG_PATH");
      final String missingFile = paths.stream()
          .map(path -> origPath + path)
          .filter(fullPath -> !machine.accessFilesystem().exists(fullPath))
          .findFirst().orElse("");
      if (!missingFile.isEmpty()) {
        throw new ValidationException(Translation.of("validation.data.file.fail").format(missingFile, featureName));
      }
    }

  }

  /**
   * Runs only for uninstallation and blocks removing a feature while features that depend on it
   * stay selected.
   */
  static final class UninstallDependencyValidator extends DefaultValidator {

    private static final TString MSG_DEPENDENCY_INVALID = Translation.of("validation.uninstallation.dependency.invalid");

    private final Map<FeatureKey, List<FeatureKey>> uninstallDependencies;

    UninstallDependencyValidator() {
      addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.UNINSTALLATION));
      uninstallDependencies = new HashMap<>();
      // SLD may only be uninstalled together with B1A, the backup service and the service layer;
      // the common database only together with B1A and the backup service.
      uninstallDependencies.put(FeatureKey.SLD, asList(B1A, BCK_BackupService, FeatureKey.B1_SERVICE_LAYER_COMPONENT));
      uninstallDependencies.put(FeatureKey.SERVER_COMMON_DB, asList(B1A, BCK_BackupService));
    }

    @Override
    protected void onValidate(final WizardContext context) throws ValidationException {

      // HashMap iteration order is unspecified, so when both entries fail, which one is reported
      // is not fixed.
      for (final FeatureKey fKey : uninstallDependencies.keySet()) {
        final Optional<String> featureName = context.features().find(fKey)
            .filter(f -> f.hasPurpose(Purpose.UNINSTALL))
            .map(Feature::getName);
        // Dependencies that are not found are ignored; the first dependency that is not selected
        // is reported, and a failure needs both this and an UNINSTALL purpose on the keyed
        // feature.
        final Optional<String> missingDependencyName = context.features().find(uninstallDependencies.get(fKey).stream().toArray(FeatureKey[]::new))
            .stream().filter(f -> !f.isSelected())
            .map(Feature::getName)
            .findFirst();

        if (featureName.isPresent() && missingDependencyName.isPresent()) {
          throw new ValidationException(MSG_DEPENDENCY_INVALID.format(featureName.get(), missingDependencyName.get()));
        }
      }
    }

  }

  /**
   * Applies when the mobile service is fully selected for install, SLD is fully selected and the
   * service layer is not selected, so the mobile service would depend on a service layer that
   * exists elsewhere or nowhere.
   */
  static final class ServiceLayerForMobileServiceOneBoxValidator extends DefaultValidator {

    private static final TString MSG_SL_MISSING = Translation.of("validation.mobileservice.serverlayer.missing");

    ServiceLayerForMobileServiceOneBoxValidator() {
      addRequirement(new SelectionRequirement(MOBILE_SERVICE).allowing(Selection.FULL));
      addRequirement(new PurposeRequirement(MOBILE_SERVICE).allowing(Purpose.INSTALL));
      addRequirement(new SelectionRequirement(SLD).allowing(Selection.FULL));
      addRequirement(new SelectionRequirement(B1_SERVICE_LAYER_COMPONENT).allowing(Selection.NONE));
    }

    @Override
    protected void onValidate(final WizardContext context) throws ValidationException {
      final Feature sld = context.features().find(FeatureKey.SLD).get();

      // An SLD being installed cannot have a service layer registered yet, so the INFO message is
      // raised at once; for NOTHING or UPGRADE the existing SLD is asked whether a service layer
      // is registered.
      switch (sld.getPurpose()) {
      case INSTALL:
        throw new ValidationException(INFO, MSG_SL_MISSING);
      case NOTHING:
      case UPGRADE:
        final ParameterAccess parameters = context.parameters();
        final String address = parameters.getValue(LandscapeServerAddress);
        final String port = parameters.getValue(LandscapeServerPort);
        final String user = parameters.getValue(SiteUserID);
        final String pwd  = parameters.getValue(SiteUserPassword);
        final String sldProt = parameters.getValue(Parameter.LandscapeServerProtocol);
        String url = format("%s:%s", address, port);

        if (sldProt.equals("http")) {
          url = format("http://%s:%s", address, port);
        } else if (sldProt.equals("https")) {
          url = format("https://%s:%s", address, port);
        }

        if (!isFeatureRegisteredOnSLD(context.targetMachine(), url, user, pwd, B1_SERVICE_LAYER_COMPONENT)) {
          throw new ValidationException(INFO, MSG_SL_MISSING);
        }
        break;
      default:
        break;
      }
    }

  }

  /**
   * Has no check of its own: whenever installation installs SLD while the license server is not
   * selected, onValidate always raises the INFO message.
   */
  static final class SLDWithoutLicenseServerValidator extends DefaultValidator{

    SLDWithoutLicenseServerValidator() {
      addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
      addRequirement(new PurposeRequirement(SLD).allowing(Purpose.INSTALL));
      addRequirement(new SelectionRequirement(LICENSE).allowing(Selection.NONE));
    }

    @Override
    protected void onValidate(final WizardContext context) throws ValidationException {
      throw new ValidationException(INFO, Translation.of("validation.SLD.licenseserver.missing"));
    }

  }

  /**
   * Applies when the installed common database is left unchanged and help features are in play,
   * and requires help packages being installed to match the installed common database version.
   */
  static final class SboHelpCompatibilityValidator extends DefaultValidator {

    private static final TString MSG_INCOMPATIBLE = Translation.of("validation.feature.version.installed.incompatible");

    SboHelpCompatibilityValidator() {
      addRequirement(new SelectionRequirement(SERVER_COMMON_DB));
      addRequirement(new PurposeRequirement(SERVER_COMMON_DB).allowing(Purpose.NOTHING));
      addRequirement(new PurposeRequirement(SERVER_HELP));
    }

    @Override
    protected void onValidate(final WizardContext context) throws ValidationException {
      final Optional<Feature> featureCommon = context.features().find(FeatureKey.SERVER_COMMON_DB);
      // A missing common database falls back to FeatureVersion.EMPTY; both sides are cut with
      // take(3) before comparing, so only the parts kept by take(3) must match.
      final Version expected = featureCommon.map(Feature::getVersionInstalled).orElse(FeatureVersion.EMPTY).toVersion().take(3);
      final Optional<Feature> incompatibleFeature = context.features().find(SERVER_HELP).map(Node::children).orElse(emptyList()).stream()
          .filter(help -> help.hasPurpose(Purpose.INSTALL))
          .filter(help -> help.getVersionNew().toVersion().take(3).compareTo(expected) != 0)
          .findAny();

      // Any one mismatching help child is enough; the message names the common database and the
      // key of that help child.
      if (incompatibleFeature.isPresent()) {
        final String name = featureCommon.get().getName();
        final String key = incompatibleFeature.get().getKey();
        throw new ValidationException(MSG_INCOMPATIBLE.format(name, key));
      }
    }

  }

}
