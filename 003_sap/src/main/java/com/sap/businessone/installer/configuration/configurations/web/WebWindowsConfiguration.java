/*
 * Sets up the installer for the Windows web setup. Its MSI feature tree covers the client and DI
 * API in 32- and 64-bit forms, and its shape depends on how many target machines are given. With
 * one machine, each item is a single feature. With several, each item becomes a group holding one
 * host-specific feature per machine. It adds parameter rules and a step list that ends with a
 * component configuration step using the landscape execution. Unlike the Linux setup, it declares
 * no feature dependencies, legacy tokens or SelectedFeatures valid values.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Feature.FeatureType;
import com.sap.businessone.installer.configuration.components.component.FeatureGroup;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.MsiProduct;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.navigation.NavigableStep;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.database.DatabaseServerWebStep;
import com.sap.businessone.installer.wizard.step.generic.ComponentConfigStep;
import com.sap.businessone.installer.wizard.step.generic.FeatureSelectionWebStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.List;
import java.util.stream.Collectors;

public class WebWindowsConfiguration extends Configuration {

  /**
   * Used only to build the ComponentConfigStep in registerSteps.
   */
  private final ILandscapeExecution execution;
  /**
   * The size of this list chooses the tree layout, and in the multi-machine layout its names are
   * appended to the feature keys. A null list fails at the size() call in setFeatures.
   */
  private final List<String> targetMachines;

  public WebWindowsConfiguration(
      final InstallWizard wizard,
      final ILandscapeExecution execution,
      final List<String> targetMachines
  ) {
    super(wizard);
    this.execution = execution;
    this.targetMachines = targetMachines;
    setFeatures(features().getRoot());
    setParameters(parameters());
  }

  @Override
  public final String translationId() {
    return "web.windows";
  }

  private void setFeatures(final Feature root) {
    // Zero or one machine gives the single-machine layout. With zero machines, the MACHINE
    // property falls back to an empty string.
    if (this.targetMachines.size() <= 1) {
      createFeaturesForSingleMachine(root);
    } else {
      createFeaturesForMultipleMachines(root);
    }

    // upgrading a leaf feature is skipped
    features().stream()
        .filter(Node::hasNoChildren)
        .forEach(msi -> msi.addAction(InstallPhase.UPGRADE, new DummyUpgradeAction()));
  }

  /**
   * The four MSI features share two products, one per platform. After building them, every
   * streamed feature is given the same MACHINE property.
   */
  private void createFeaturesForSingleMachine(final Feature root) {
    final MsiProduct product32 = new MsiProduct(this.wizard, "dummy", Platform.X86, "");
    final MsiProduct product64 = new MsiProduct(this.wizard, "dummy", Platform.X64, "");

    root.add(
        new FeatureGroup(this.wizard, FeatureKey.B1_IMPLEMETATION_TOOLS).add(
            new MsiFeature(this.wizard, FeatureKey.B1_CLIENT_32, FeatureType.DEFAULT, product32),
            new MsiFeature(this.wizard, FeatureKey.B1_CLIENT_64, FeatureType.DEFAULT, product64),
            new MsiFeature(this.wizard, FeatureKey.B1_DIAPI_32, FeatureType.DEFAULT, product32),
            new MsiFeature(this.wizard, FeatureKey.B1_DIAPI_64, FeatureType.DEFAULT, product64)
        )
    );

    final String machine = this.targetMachines.stream().findFirst().orElse("");
    features().stream().forEach(feature -> feature.setProperty("MACHINE", machine));

    // Each client feature records in SELECTS the DI API key of the same bitness, for example
    // B1_CLIENT_64 to B1_DIAPI_64's key. ifPresent skips a key that is not in the tree.
    features().find(FeatureKey.B1_CLIENT_32)
        .ifPresent(feature -> feature.setProperty("SELECTS", FeatureKey.B1_DIAPI_32.getKey()));
    features().find(FeatureKey.B1_CLIENT_64)
        .ifPresent(feature -> feature.setProperty("SELECTS", FeatureKey.B1_DIAPI_64.getKey()));
  }

  /**
   * Each of the four keys becomes a group filled by create with one feature per machine. Here only
   * the per-machine leaves get a MACHINE property and, in setFeatures, the skipped upgrade action.
   */
  private void createFeaturesForMultipleMachines(final Feature root) {
    final MsiProduct product32 = new MsiProduct(this.wizard, "dummy", Platform.X86, "");
    final MsiProduct product64 = new MsiProduct(this.wizard, "dummy", Platform.X64, "");
    root.add(
        new FeatureGroup(this.wizard, FeatureKey.B1_IMPLEMETATION_TOOLS).add(
            new FeatureGroup(this.wizard, FeatureKey.B1_CLIENT_32).add(
                create(FeatureKey.B1_CLIENT_32, product32)
            ),
            new FeatureGroup(this.wizard, FeatureKey.B1_CLIENT_64).add(
                create(FeatureKey.B1_CLIENT_64, product64)
            ),
            new FeatureGroup(this.wizard, FeatureKey.B1_DIAPI_32).add(
                create(FeatureKey.B1_DIAPI_32, product32)
            ),
            new FeatureGroup(this.wizard, FeatureKey.B1_DIAPI_64).add(
                create(FeatureKey.B1_DIAPI_64, product64)
            )
        )
    );
  }

  /**
   * Builds each feature key as the base key plus "_" plus the machine name. For machines "PC1" and
   * "PC2", B1_CLIENT_32 yields two features keyed B1_CLIENT_32's key with "_PC1" and "_PC2"
   * appended. ID keeps the plain key, and HOSTNAME-SPECIFIC is "true". Two identical machine names
   * would produce two features with the same key.
   */
  private List<Feature> create(final FeatureKey key, final MsiProduct product) {
    return this.targetMachines.stream()
        .map(machine -> {
          final String fKey = key.getKey() + "_" + machine;
          final MsiFeature feature = new MsiFeature(this.wizard, fKey, FeatureType.DEFAULT, product);
          feature.setProperty("ID", key.getKey());
          feature.setProperty("MACHINE", machine);
          feature.setProperty("HOSTNAME-SPECIFIC", String.valueOf(true));
          // Only the client keys get a SELECTS property, pointing at the DI API feature of the
          // same bitness on the same machine. The DI API keys match no case and pass through
          // unchanged.
          switch (key) {
            case B1_CLIENT_32:
              feature.setProperty("SELECTS", FeatureKey.B1_DIAPI_32.getKey() + "_" + machine);
              break;
            case B1_CLIENT_64:
              feature.setProperty("SELECTS", FeatureKey.B1_DIAPI_64.getKey() + "_" + machine);
              break;
          }
          return feature;
        })
        .collect(Collectors.toList());
  }

  /**
   * Compared with the Linux rules, this setup sets no legacy tokens, makes no enableConfiguration
   * call and has no service layer rules. Its modification list adds the MSSQL server and
   * credential parameters.
   */
  private void setParameters(final ParameterAccess parameters) {
    parameters.addValidValues(Parameter.InstallationFolderCorrectPermissions, "true", "false");
    parameters.addValidValues(Parameter.LandscapeServerProtocol, Constants.LANDSCAPE_SERVER_PROTOCOLS);
    parameters.addValidValues(Parameter.LandscapeServerType, Constants.LANDSCAPE_SERVER_TYPES);
    parameters.addValidValues(Parameter.SldSecurityCertificateAction, "self", "p12");
    parameters.addValidValues(Parameter.HanaShouldRestart, "true", "false");
    parameters.addValidValues(Parameter.HanaSupportsAFL, "true", "false");
    parameters.addValidValues(Parameter.HanaSupportsScriptServer, "true", "false");

    parameters.addValidValues(Parameter.WindowsDomainAction, "skip", "use");

    parameters.addValidValues(Parameter.B1ServerSharedFolderOverwrite, "true", "false");
    parameters.addValidValues(Parameter.B1SetAutostartForSamba, "true", "false", "none");

    parameters.addValidValues(Parameter.BackupServiceBackupCompression, "true", "false");

    parameters.addValidValues(Parameter.B1ServiceUsersGroupsCleanUp, "true", "false");

    parameters.addDefaultValue(Parameter.InstallationFolder, "/usr/sap/SAPBusinessOne");
    parameters.addDefaultValue(Parameter.ServicePort, "40000");
    parameters.addDefaultValue(Parameter.SldSecurityCertificateAction, "self");

    parameters.setValue(Parameter.InstallationPropertiesFile, ".installer.properties");
    parameters.setValue(Parameter.PathToAdminGuide, "/B1_for_SAP_HANA_Admin_Guide.pdf");

    parameters.enableModification(
        Parameter.InstallationFolder,
        Parameter.ServicePort,
        Parameter.LocalNetworkAddress,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.LandscapeServerProtocol,
        Parameter.LandscapeServerType,
        Parameter.SiteUserID,
        Parameter.SiteUserPassword,
        Parameter.SldDatabaseName,
        Parameter.SldSecurityCertificateAction,
        Parameter.SldSecurityCertificateFile,
        Parameter.SldSecurityCertificatePassword,
        Parameter.B1ServerSharedFolderOverwrite,
        Parameter.B1SetAutostartForSamba,
        Parameter.B1TechUserPassword,

        Parameter.SelectedFeatures,
        Parameter.SelectedFeaturesWithDatabasesToRemove,

        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword,

        Parameter.MssqlDatabaseServer,
        Parameter.MssqlDatabaseUserID,
        Parameter.MssqlDatabasePassword
    );
  }

  /**
   * A database server step sits between feature selection and review. ComponentConfigStep comes
   * last, has no INTERACTIVE attribute, and is the only consumer of the landscape execution.
   */
  @Override
  public final void registerSteps(final WizardNavigator navigator) {
    navigator.add(new InitialPreparationWebStep(this.wizard));
    navigator.add(new FeatureSelectionWebStep(this.wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new DatabaseServerWebStep(this.wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new ReviewStep(this.wizard), NavigableStep.Attribute.INTERACTIVE);

    navigator.add(new ComponentConfigStep(this.wizard, this.execution));
  }

  /**
   * Does nothing and returns SKIPPED. setFeatures attaches one instance to each leaf feature for
   * the UPGRADE phase.
   */
  static final class DummyUpgradeAction extends AbstractInstallerAction {
    @Override
    protected AbstractAction.ActionProcessingStatus onExecute(final WizardContext context) {
      return AbstractAction.ActionProcessingStatus.SKIPPED;
    }
  }

}
