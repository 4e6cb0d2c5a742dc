/*
 * Builds a complete installer configuration: a feature tree, version queries for the databases,
 * per-feature sizes and data files, links and follower lists between features, the script and RPM
 * actions for each install phase, parameter rules, and the wizard's step sequence. The constructor
 * runs its steps in a fixed order. setFeatureProperties, setFeatureDependencies and setParameters
 * all read the tree that setFeatures builds, and the first two fetch features with
 * find(...).get(). Nearly all of the work is calls to inherited Configuration helpers keyed by
 * FeatureKey. Localized demo-database and help features are generated from two code arrays and
 * later found again through two prefix patterns.
 */
package com.sap.businessone.installer.configuration.configurations;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.actions.linux.AppFrameworkHanaRestartAction;
import com.sap.businessone.installer.actions.linux.BackUpRemoteAction;
import com.sap.businessone.installer.actions.linux.RemoveZerogAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmInstallAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmInstallRollbackAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmUninstallAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmUpgradeAction;
import com.sap.businessone.installer.actions.linux.rpm.RpmUpgradeRollbackAction;
import com.sap.businessone.installer.actions.linux.script.LinuxScriptConfigureAction;
import com.sap.businessone.installer.actions.linux.script.LinuxScriptInstallAction;
import com.sap.businessone.installer.actions.linux.script.LinuxScriptUninstallAction;
import com.sap.businessone.installer.actions.linux.script.LinuxScriptUpgradeAction;
import com.sap.businessone.installer.actions.linux.script.LinuxScriptVerifyAction;
import com.sap.businessone.installer.actions.parameter.ParameterCleanupAction;
import com.sap.businessone.installer.actions.parameter.ParameterRevertAction;
import com.sap.businessone.installer.configuration.components.component.DBFeature;
import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureGroup;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.database.SqlCommand;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.FinishPanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.WelcomePanel;
import com.sap.businessone.installer.wizard.collector.silent.FeatureDetectionCollector;
import com.sap.businessone.installer.wizard.navigation.NavigableStep;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.StepBuilder;
import com.sap.businessone.installer.wizard.step.generic.RepairDetectionStep;
import com.sap.businessone.installer.wizard.step.install.B1ServiceUserAndGroupCleanUpStep;
import com.sap.businessone.installer.wizard.step.install.B1ServiceUserAndGroupStep;
import com.sap.businessone.installer.wizard.step.install.BackupServiceSettingsStep;
import com.sap.businessone.installer.wizard.step.install.FeatureDependenciesStep;
import com.sap.businessone.installer.wizard.step.install.HanaLibraryStep;
import com.sap.businessone.installer.wizard.step.install.RepositoryStep;
import com.sap.businessone.installer.wizard.step.install.ResultStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.install.SLDInstallationTypeStep;
import com.sap.businessone.installer.wizard.step.install.ServiceLayerStep;
import com.sap.businessone.installer.wizard.step.install.SharedFolderConfigurationStep;
import com.sap.businessone.installer.wizard.step.install.ZerogRegistryStep;
import com.sap.businessone.installer.wizard.step.landscape.SLDServerStep;
import com.sap.businessone.installer.wizard.step.landscape.ServicePortStep;
import com.sap.businessone.installer.wizard.step.landscape.SiteUserStep;
import com.sap.businessone.installer.wizard.step.landscape.SldDatabaseStep;
import com.sap.businessone.installer.wizard.step.landscape.UniversalCertificateStep;
import com.sap.businessone.installer.wizard.step.landscape.WindowsDomainAuthenticationStep;
import com.sap.businessone.installer.wizard.step.linux.InitialPreparationStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureDetectionStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureHardwareStep;
import com.sap.businessone.installer.wizard.step.shared.FeatureSelectionStep;
import com.sap.businessone.installer.wizard.step.shared.HanaClientDetectionStep;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseEntriesStep;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseEntryStep;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseReconfigStep;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseStep;
import com.sap.businessone.installer.wizard.step.shared.HanaRestartStep;
import com.sap.businessone.installer.wizard.step.shared.InstallFolderStep;
import com.sap.businessone.installer.wizard.step.shared.InstallProgressStep;
import com.sap.businessone.installer.wizard.step.shared.LicenseServerModeStep;
import com.sap.businessone.installer.wizard.step.shared.LicenseServerRegisterStep;
import com.sap.businessone.installer.wizard.step.shared.NetworkAddressConflictStep;
import com.sap.businessone.installer.wizard.step.shared.NetworkAddressReconfigStep;
import com.sap.businessone.installer.wizard.step.shared.NetworkAddressStep;
import com.sap.businessone.installer.wizard.step.shared.RollbackProgressStep;
import com.sap.businessone.installer.wizard.step.shared.SharedFolderInfoBeforeStep;
import com.sap.businessone.installer.wizard.step.shared.SharedFolderInfoStep;
import com.sap.businessone.installer.wizard.step.shared.WarningStep;
import com.sap.businessone.installer.wizard.step.uninstall.DatabaseAvailabilityStep;
import com.sap.businessone.installer.wizard.step.uninstall.DatabaseRemovalStep;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Configuration subclass whose whole setup happens in the constructor. Apart from translationId
 * and registerSteps, its only public members are the two localization arrays.
 */
public class DefaultLinuxConfiguration extends Configuration {

  /**
   * Country codes for the demo-database features. setFeatures resolves each one with
   * FeatureKey.parse("B1ServerDemoDB_" + code).get(), and createDemoDbFeatures turns each into a
   * DBFeature. A code added here therefore needs a matching FeatureKey entry, or construction
   * fails with NoSuchElementException from Optional.get. The 39 codes give 39 children under the
   * SERVER_DEMO_DB group.
   */
  public static final String[] DEMODB_LOCALIZATIONS = {"AR", "AT", "AU", "BE", "BR", "CA", "CH",
      "CL", "CN", "CR", "CY", "CZ", "DE", "DK", "ES", "FI", "FR", "GB", "GR", "GT", "HU", "IL",
      "IN", "IT", "JP", "KR", "MX", "NL", "NO", "PA", "PL", "PT", "RU", "SE", "SG", "SK", "TR",
      "US", "ZA"};
  /**
   * Language codes for the help features. createHelpFeatures builds one RpmFeature per code, 23 in
   * all, by passing "<SERVER_HELP key>_<code>" to FeatureKey.identify. Each code has to form a key
   * string that identify can resolve.
   */
  public static final String[] HELP_LOCALIZATIONS = {"CS", "DA", "DE", "EL", "EN", "ESCO", "FI",
      "FR", "HE", "HU", "IT", "JA", "KO", "NL", "NO", "PL", "PT", "PTBR", "RU", "SK", "SV", "ZF",
      "ZH"};

  /**
   * Matches keys made of the SERVER_HELP key, an underscore and any suffix. FeatureKey.parse with
   * this pattern yields the per-language help keys but never the SERVER_HELP group key itself,
   * which has no underscore after it. This lets data files, links and actions be attached to every
   * help variant without listing them.
   */
  private static final Pattern REGEX_SERVER_HELP = Pattern.compile(FeatureKey.SERVER_HELP.getKey() + "_.*");
  /**
   * Same prefix-plus-underscore match for the per-country demo-database keys, which excludes the
   * SERVER_DEMO_DB group key for the same reason. setFeatureProperties relies on the underscore
   * belonging to the suffix when it builds each zip file name.
   */
  private static final Pattern REGEX_SERVER_DEMO = Pattern.compile(FeatureKey.SERVER_DEMO_DB.getKey() + "_.*");

  /**
   * The call order matters. setFeatures must fill the root first, because the next calls fetch
   * features with find(...).get() and would throw on an empty Optional. setParameters comes last
   * because it streams over the finished tree to list the selectable features.
   */
  public DefaultLinuxConfiguration(InstallWizard wizard) {
    super(wizard);
    // The root returned by features() is where every top-level feature built in setFeatures is
    // attached.
    setFeatures(features().getRoot());
    // Sizes, data files, former keys and status providers are set on features that must already be
    // in the tree.
    setFeatureProperties();
    // Besides addDependency and addFollowers calls, this step fetches six features for
    // createSelectionGroup with Optional.get, so it also depends on setFeatures having run.
    setFeatureDependencies();
    // Registers the script, RPM and parameter actions per key and phase. Its demo and help loops
    // derive their keys again from REGEX_SERVER_DEMO and REGEX_SERVER_HELP.
    setFeatureActions();
    // Passes the inherited parameter access object; setParameters registers legacy values, allowed
    // values, defaults, fixed values and the editable parameter lists on it.
    setParameters(parameters());
  }

  @Override
  public final String translationId() {
    // Fixed identifier for this configuration's translations; the method is final, so subclasses
    // cannot change it.
    return "linux.default";
  }

  /**
   * Builds the feature tree, then attaches a Database with a version query to SLD,
   * SERVER_COMMON_DB and every demo-database key. The seven features at the top are constructed
   * with FeatureType.SYSTEM, which setParameters later uses to drop them from the selectable list.
   * The remaining arguments are groups and their leaves, and the demo and help leaves are
   * generated from the localization arrays.
   */
  private void setFeatures(Feature root) {
    // All top-level children are passed to root.add in a single varargs call, and nested groups
    // are built the same way through their own add calls.
    root.add(
        // System components for internal use
        new RpmFeature(wizard, FeatureKey.TOMCAT, Feature.FeatureType.SYSTEM),
        new RpmFeature(wizard, FeatureKey.JAVA64, Feature.FeatureType.SYSTEM),
        new RpmFeature(wizard, FeatureKey.COMMON, Feature.FeatureType.SYSTEM),
        new RpmFeature(wizard, FeatureKey.SUPPORT, Feature.FeatureType.SYSTEM),
        new RpmFeature(wizard, FeatureKey.B1A_COMMON, Feature.FeatureType.SYSTEM),
        new RpmFeature(wizard, FeatureKey.B1_SERVICE_LAYER_APACHE,
            Feature.FeatureType.SYSTEM),
        new RpmFeature(wizard, FeatureKey.SERVER_SYS_COMPONENT, Feature.FeatureType.SYSTEM),

        // Main features with children
        new FeatureGroup(wizard, FeatureKey.SERVER_TOOLS).add(
            new FeatureGroup(wizard, FeatureKey.LANDSCAPE).add(new RpmFeature(wizard,
                FeatureKey.SLD), new RpmFeature(wizard, FeatureKey.EXTENSION_MANAGER),
                new RpmFeature(wizard, FeatureKey.LICENSE)),
            new RpmFeature(wizard, FeatureKey.JOB_SERVICE),
            new RpmFeature(wizard, FeatureKey.MOBILE_SERVICE)),
        new FeatureGroup(wizard, FeatureKey.XAPP_FOLDER)
            .add(new RpmFeature(wizard, FeatureKey.XAPP)),
        new RpmFeature(wizard, FeatureKey.SLD_AGENT),
        new FeatureGroup(wizard, FeatureKey.BCK)
            .add(new RpmFeature(wizard, FeatureKey.BCK_BackupService)),
        new FeatureGroup(wizard, FeatureKey.SERVER).add(
            new RpmFeature(wizard, FeatureKey.SERVER_SHARE),
            new DBFeature(wizard, FeatureKey.SERVER_COMMON_DB),
            new FeatureGroup(wizard, FeatureKey.SERVER_DEMO_DB).add(createDemoDbFeatures()),
            new FeatureGroup(wizard, FeatureKey.SERVER_HELP).add(createHelpFeatures()),
            new RpmFeature(wizard, FeatureKey.SERVER_ADDONS),
            new RpmFeature(wizard, FeatureKey.SERVER_OUTLOOK_INT)),
        new FeatureGroup(wizard, FeatureKey.B1A).add(new RpmFeature(wizard, FeatureKey.B1A_OLAP),
            new FeatureGroup(wizard, FeatureKey.B1A_TOMCAT_WS).add(
                new RpmFeature(wizard, FeatureKey.B1A_ENT_SEARCH),
                new RpmFeature(wizard, FeatureKey.B1A_SRVC_DASH),
                new RpmFeature(wizard, FeatureKey.B1A_SRVC_REPLI),
                new RpmFeature(wizard, FeatureKey.B1A_SRVC_CONFIG),
                new RpmFeature(wizard, FeatureKey.B1A_PRED_ANALYS))),
        new FeatureGroup(wizard, FeatureKey.B1_SERVICE_LAYER_FOLDER).add(
            new RpmFeature(wizard, FeatureKey.B1_SERVICE_LAYER_COMPONENT))
    );

    // setDatabase pairs the SLD key with a Database built from a translation id and hands that
    // Database to the lambda, which sets how its version is read.
    setDatabase(FeatureKey.SLD, Database.createLocalized("database.b1servertools.sld"), (database) -> {
      // Only the HANA grammar variant is set. ${SCHEMA} stays in the text as a placeholder rather
      // than a fixed schema name, and TOP 1 limits the result to one VALUE from the rows whose
      // NAME is Version.
      SqlCommand query = SqlCommand.create(database)
          .set(SqlGrammar.HANA, "SELECT TOP 1 VALUE FROM ${SCHEMA}.SINFOS WHERE NAME = 'Version'");
      // The three capture groups take one, two and three digits in that order. For example, a
      // value containing 923456 splits into 9, 23 and 456.
      database.setVersionQuery(query, Pattern.compile("(\\d)(\\d{2})(\\d{3})"));
    });

    // B1Server DBs
    setDatabase(FeatureKey.SERVER_COMMON_DB, Database.createLocalized("database.b1server.system"), (database -> {
      // The system database reads the quoted Version column of SINF. Double-quoted identifiers are
      // case-sensitive in SQL, so the mixed-case column name is kept as written.
      SqlCommand query = SqlCommand.create(database)
          .set(SqlGrammar.HANA, "SELECT \"Version\" FROM ${SCHEMA}.SINF");
      // Unlike the SLD pattern, this one expects a space between the second and third groups. For
      // example, 923 456 gives the groups 9, 23 and 456.
      database.setVersionQuery(query, Pattern.compile("(\\d)(\\d{2}) (\\d{3})"));
    }));
    // One Database per demo-database country code; each reads its version from CINF and parses it
    // with the six-digit pattern.
    for (String code : DEMODB_LOCALIZATIONS) {
      // The key is rebuilt from a literal prefix and the code, for example B1ServerDemoDB_AR for
      // AR. Optional.get throws NoSuchElementException if FeatureKey has no such entry, which
      // aborts the constructor.
      FeatureKey key = FeatureKey.parse("B1ServerDemoDB_"+ code).get();
      // The translation id uses the lower-cased code, so AR becomes database.b1server.demo_ar.
      setDatabase(key, Database.createLocalized("database.b1server.demo_" + code.toLowerCase()), (database -> {
        SqlCommand query = SqlCommand.create(database)
            .set(SqlGrammar.HANA, "SELECT \"Version\" FROM ${SCHEMA}.CINF");
        database.setVersionQuery(query, Pattern.compile("(\\d)(\\d{2})(\\d{3})"));
      }));
    }

    setDatabase(FeatureKey.SERVER_COMMON_DB, Database.createLocalized("database.b1server.system"), (database -> {
      SqlCommand query = SqlCommand.create(database)
          .set(SqlGrammar.HANA, "SELECT \"Version\" FROM ${SCHEMA}.SINF");
      database.setVersionQuery(query, Pattern.compile("(\\d)(\\d{2})(\\d{3})"));
    }));

  }

  /**
   * Sets metadata on the built tree: former keys, the feature that supplies processing status for
   * the analytics leaves, setSizeInTemp values, and data files. Every find(...).get() here assumes
   * setFeatures already added that key; otherwise Optional.get throws.
   */
  private void setFeatureProperties() {
    // setFormerFeatureKey records an earlier key string for a feature. The three strings used here
    // are passed as they stand.
    features().find(FeatureKey.TOMCAT).get().setFormerFeatureKey("B1ServerToolsTomcat32");
    features().find(FeatureKey.JAVA64).get().setFormerFeatureKey("B1ServerToolsJava32");
    // JOB_SERVICE's former key B1ServerToolsMailer lines up with the MAILER and
    // B1SERVERTOOLSMAILER legacy values that setParameters maps to the same key.
    features().find(FeatureKey.JOB_SERVICE).get().setFormerFeatureKey("B1ServerToolsMailer");
    // B1A_OLAP takes its processing status from B1A_COMMON, the SYSTEM feature it is linked to in
    // setFeatureDependencies.
    features().find(FeatureKey.B1A_OLAP).get().setProcessingStatusProvider(features().find(FeatureKey.B1A_COMMON).get());
    // Gives the same provider to each current child of B1A_TOMCAT_WS, which are the five analytics
    // service features added in setFeatures. B1A_COMMON is looked up again for each child.
    features().find(FeatureKey.B1A_TOMCAT_WS).get().children().stream().forEach(f -> f.setProcessingStatusProvider(features().find(FeatureKey.B1A_COMMON).get()));

    // setSizeInTemp values range from 800_000 for XAPP to 1_600_000_000 for the demo-database
    // group; the underscores are only digit separators.
    setSizeInTemp(FeatureKey.XAPP, 800_000L);
    setSizeInTemp(FeatureKey.SERVER_SHARE, 800_000_000L);
    setSizeInTemp(FeatureKey.SERVER_COMMON_DB, 1_500_000_000L);
    // SERVER_DEMO_DB and SERVER_HELP are group keys, so these two values are set on the groups,
    // not on each localized child.
    setSizeInTemp(FeatureKey.SERVER_DEMO_DB, 1_600_000_000L);
    setSizeInTemp(FeatureKey.SERVER_HELP, 500_000_000L);
    setSizeInTemp(FeatureKey.SERVER_ADDONS, 400_000_000L);
    setSizeInTemp(FeatureKey.SERVER_OUTLOOK_INT, 4_000_000L);
    setSizeInTemp(FeatureKey.B1A_COMMON, 400_000_000L);

    // SERVER_SHARE gets seven data paths in one call. Each starts with /../../, so when appended
    // to a base directory it climbs two levels above it.
    addDataFile(FeatureKey.SERVER_SHARE
        , "/../../Packages/Client"
        , "/../../Packages/DI API"
        , "/../../Packages.x64/Client"
        , "/../../Packages.x64/DI API"
        , "/../../Prerequisites"
        , "/../../Packages/SAP CRAddin Installation"
        , "/../../Packages/Server/ExclDocs"
    );
    // The add-ons and the integration package are single zip files and are given without the
    // /../../ prefix.
    addDataFile(FeatureKey.SERVER_ADDONS, "/ZIP/Sbo-AddOns.zip");
    addDataFile(FeatureKey.SERVER_OUTLOOK_INT, "/ZIP/Integration.zip");
    // Every help language shares the one Upgrader Help folder, so a new key that matches
    // REGEX_SERVER_HELP needs no change here.
    for(FeatureKey key : FeatureKey.parse(REGEX_SERVER_HELP)) {
      addDataFile(key, "/../../Packages/Server/Upgrader Help");
    }
    addDataFile(FeatureKey.SERVER_COMMON_DB, "/../../Packages/Server/Upgrader Common");
    // Each demo key gets its own zip file, named from the suffix that follows the group key.
    for(FeatureKey key : FeatureKey.parse(REGEX_SERVER_DEMO)) {
      // The substring starts right after the SERVER_DEMO_DB key, so it keeps the underscore. For
      // the key <group>_AR it yields _AR, and the next line builds .../Demo
      // Databases/B1_Demo_AR.zip.
      String localization = key.getKey().substring(FeatureKey.SERVER_DEMO_DB.getKey().length());
      addDataFile(key, "/../../Packages/Server/Demo Databases/B1_Demo" + localization + ".zip");
    }
  }

  /**
   * Links features in addDependency pairs, passes the six analytics leaves to
   * createSelectionGroup, and registers follower lists with addFollowers. The pairs form chains:
   * TOMCAT is linked to JAVA64 and COMMON, both of which are linked to SUPPORT. Most service
   * features are then linked to TOMCAT and SUPPORT.
   */
  private void setFeatureDependencies() {
    // Child RPM dependency
    addDependency(FeatureKey.JAVA64, FeatureKey.SUPPORT);
    addDependency(FeatureKey.COMMON, FeatureKey.SUPPORT);
    // TOMCAT's two links sit on top of the JAVA64 and COMMON links above, so following links from
    // TOMCAT reaches SUPPORT by two routes.
    addDependency(FeatureKey.TOMCAT, FeatureKey.JAVA64);
    addDependency(FeatureKey.TOMCAT, FeatureKey.COMMON);

    // LICENSE, SLD, JOB_SERVICE and MOBILE_SERVICE each use the same two-link pattern, to SUPPORT
    // and TOMCAT.
    addDependency(FeatureKey.LICENSE, FeatureKey.SUPPORT);
    addDependency(FeatureKey.LICENSE, FeatureKey.TOMCAT);

    addDependency(FeatureKey.SLD, FeatureKey.SUPPORT);
    addDependency(FeatureKey.SLD, FeatureKey.TOMCAT);

    addDependency(FeatureKey.JOB_SERVICE, FeatureKey.SUPPORT);
    addDependency(FeatureKey.JOB_SERVICE, FeatureKey.TOMCAT);

    addDependency(FeatureKey.MOBILE_SERVICE, FeatureKey.SUPPORT);
    addDependency(FeatureKey.MOBILE_SERVICE, FeatureKey.TOMCAT);

    // XAPP links to JAVA64 and SUPPORT but not to TOMCAT.
    addDependency(FeatureKey.XAPP, FeatureKey.JAVA64);
    addDependency(FeatureKey.XAPP, FeatureKey.SUPPORT);

    // SERVER_SYS_COMPONENT collects three system links. SERVER_SHARE then links only to it and
    // reaches JAVA64, SUPPORT and COMMON indirectly.
    addDependency(FeatureKey.SERVER_SYS_COMPONENT, FeatureKey.JAVA64);
    addDependency(FeatureKey.SERVER_SYS_COMPONENT, FeatureKey.SUPPORT);
    addDependency(FeatureKey.SERVER_SYS_COMPONENT, FeatureKey.COMMON);
    addDependency(FeatureKey.SERVER_SHARE, FeatureKey.SERVER_SYS_COMPONENT);

    // Both sets come from matching key names against the prefix patterns, so every localized demo
    // and help key gets the same links without being listed.
    EnumSet<FeatureKey> demoDbKeys = FeatureKey.parse(REGEX_SERVER_DEMO);
    EnumSet<FeatureKey> helpKeys = FeatureKey.parse(REGEX_SERVER_HELP);
    // Each demo database links to the common database and to the system component.
    for (FeatureKey demoKey : demoDbKeys) {
      addDependency(demoKey, FeatureKey.SERVER_COMMON_DB);
      addDependency(demoKey, FeatureKey.SERVER_SYS_COMPONENT);
    }
    // Help variants link to the share and the common database instead of the system component.
    for (FeatureKey helpKey : helpKeys) {
      addDependency(helpKey, FeatureKey.SERVER_SHARE);
      addDependency(helpKey, FeatureKey.SERVER_COMMON_DB);
    }
    // Add-ons and the integration package link only to SERVER_SHARE.
    addDependency(FeatureKey.SERVER_ADDONS, FeatureKey.SERVER_SHARE);
    addDependency(FeatureKey.SERVER_OUTLOOK_INT, FeatureKey.SERVER_SHARE);

    // B1A_COMMON links to SUPPORT and TOMCAT, and each of the six analytics leaves below links
    // only to B1A_COMMON.
    addDependency(FeatureKey.B1A_COMMON, FeatureKey.SUPPORT);
    addDependency(FeatureKey.B1A_COMMON, FeatureKey.TOMCAT);
    addDependency(FeatureKey.B1A_OLAP, FeatureKey.B1A_COMMON);
    addDependency(FeatureKey.B1A_ENT_SEARCH, FeatureKey.B1A_COMMON);
    addDependency(FeatureKey.B1A_SRVC_CONFIG, FeatureKey.B1A_COMMON);
    addDependency(FeatureKey.B1A_SRVC_DASH, FeatureKey.B1A_COMMON);
    addDependency(FeatureKey.B1A_SRVC_REPLI, FeatureKey.B1A_COMMON);
    addDependency(FeatureKey.B1A_PRED_ANALYS, FeatureKey.B1A_COMMON);
    // The six analytics leaves go to createSelectionGroup as one list. find returns an Optional
    // and Optional::get throws NoSuchElementException for any key not in the tree, so all six must
    // exist before this line runs.
    Feature.createSelectionGroup(Stream.of(FeatureKey.B1A_OLAP,
        FeatureKey.B1A_ENT_SEARCH,
        FeatureKey.B1A_SRVC_CONFIG,
        FeatureKey.B1A_SRVC_DASH,
        FeatureKey.B1A_SRVC_REPLI,
        FeatureKey.B1A_PRED_ANALYS)
        .map(features()::find)
        .map(Optional::get)
        .collect(Collectors.toList()));

    // The backup service uses the same SUPPORT and TOMCAT pair as the other service features.
    addDependency(FeatureKey.BCK_BackupService, FeatureKey.SUPPORT);
    addDependency(FeatureKey.BCK_BackupService, FeatureKey.TOMCAT);

    // The SYSTEM feature B1_SERVICE_LAYER_APACHE links only to COMMON. The service-layer component
    // below links to it as well as to JAVA64 and TOMCAT.
    addDependency(FeatureKey.B1_SERVICE_LAYER_APACHE, FeatureKey.COMMON);

    // Dependency between other features
    addDependency(FeatureKey.B1_SERVICE_LAYER_COMPONENT, FeatureKey.JAVA64);
    addDependency(FeatureKey.B1_SERVICE_LAYER_COMPONENT, FeatureKey.TOMCAT);
    addDependency(FeatureKey.B1_SERVICE_LAYER_COMPONENT, FeatureKey.B1_SERVICE_LAYER_APACHE);

    // EXTENSION_MANAGER is the only feature linked to SLD itself, in addition to the usual SUPPORT
    // and TOMCAT.
    addDependency(FeatureKey.EXTENSION_MANAGER, FeatureKey.SUPPORT);
    addDependency(FeatureKey.EXTENSION_MANAGER, FeatureKey.TOMCAT);
    addDependency(FeatureKey.EXTENSION_MANAGER, FeatureKey.SLD);

    // addFollowers gives SLD seven follower keys. These include SERVER_COMMON_DB, which gets its
    // own list below, and the two lists share B1A_COMMON, BCK_BackupService, XAPP and
    // MOBILE_SERVICE.
    addFollowers(FeatureKey.SLD, Arrays.asList(FeatureKey.MOBILE_SERVICE,
        FeatureKey.JOB_SERVICE,
        FeatureKey.XAPP,
        FeatureKey.SERVER_COMMON_DB,
        FeatureKey.B1A_COMMON,
        FeatureKey.LICENSE,
        FeatureKey.BCK_BackupService));

    // Every demo-database key gets B1A_COMMON as its only follower. The set is parsed again here
    // rather than reusing demoDbKeys, and the pattern is the same.
    FeatureKey.parse(REGEX_SERVER_DEMO)
        .forEach(demo -> addFollowers(demo, Arrays.asList(FeatureKey.B1A_COMMON)));

    // The common database's followers are the analytics common feature, the backup service, XAPP
    // and the mobile service.
    addFollowers(FeatureKey.SERVER_COMMON_DB, Arrays.asList(FeatureKey.B1A_COMMON,
        FeatureKey.BCK_BackupService,
        FeatureKey.XAPP,
        FeatureKey.MOBILE_SERVICE));

    // SLD_AGENT's only link is to JAVA64.
    addDependency(FeatureKey.SLD_AGENT, FeatureKey.JAVA64);
  }

  /**
   * Registers the actions to run for each feature key and InstallPhase: shell scripts named by a
   * leading-slash resource path, RPM install, upgrade and uninstall actions, and a few special
   * actions. Most service features follow one shape. Upgrade and install each have a pre script,
   * an RPM action and a post script. Uninstall wraps the RPM removal in scripts. Each also has
   * rollback scripts, a verify script, and four reconfigure actions, three of which carry a
   * parameter requirement.
   */
  private void setFeatureActions() {

    // The two rollback actions are keyed by the string "root" rather than a FeatureKey.
    addAction("root", InstallPhase.UPGRADE_ROLLBACK, new RpmUpgradeRollbackAction());

    addAction("root", InstallPhase.INSTALL_ROLLBACK, new RpmInstallRollbackAction());

    // Some script actions, such as SUPPORT's pre- and post-upgrade scripts and upgrade.sh, pass
    // true as a second argument. Most scripts use the single-argument constructor.
    addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/ServerToolsSupport_preupgrade.sh", true));
    // SUPPORT's UPGRADE phase gets three actions, registered in this order: RemoveZerogAction, the
    // upgrade.sh script, then the RPM upgrade. B1A_COMMON later registers RemoveZerogAction ahead
    // of its own RPM upgrade in the same way.
    addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE, new RemoveZerogAction());
    addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE, new LinuxScriptUpgradeAction("/upgrade.sh", true));
    addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.SUPPORT));
    addAction(FeatureKey.SUPPORT, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/ServerToolsSupport_postupgrade.sh", true));

    // Install repeats the pre, RPM and post shape, but SUPPORT registers no rollback scripts for
    // install or upgrade.
    addAction(FeatureKey.SUPPORT, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/ServerToolsSupport_preinstall.sh"));
    addAction(FeatureKey.SUPPORT, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SUPPORT));
    addAction(FeatureKey.SUPPORT, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/ServerToolsSupport_postinstall.sh"));

    // The pre-uninstall script is in UNINSTALL_PRE and the RPM removal in UNINSTALL. SUPPORT has
    // no post-uninstall script.
    addAction(FeatureKey.SUPPORT, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/ServerToolsSupport_preuninstall.sh"));
    addAction(FeatureKey.SUPPORT, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SUPPORT));

    addAction(FeatureKey.SUPPORT, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/ServerToolsSupport_verify.sh"));

    // COMMON uses the single-argument script constructor throughout.
    addAction(FeatureKey.COMMON, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/ServerToolsCommon_preupgrade.sh"));
    addAction(FeatureKey.COMMON, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.COMMON));
    addAction(FeatureKey.COMMON, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/ServerToolsCommon_postupgrade.sh"));
    // COMMON adds rollback scripts only for the _PRE rollback phases, one for upgrade and one for
    // install.
    addAction(FeatureKey.COMMON, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/ServerToolsCommon_upgraderollback.sh"));

    addAction(FeatureKey.COMMON, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/ServerToolsCommon_preinstall.sh"));
    addAction(FeatureKey.COMMON, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.COMMON));
    addAction(FeatureKey.COMMON, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/ServerToolsCommon_postinstall.sh"));
    addAction(FeatureKey.COMMON, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/ServerToolsCommon_installrollback.sh"));

    addAction(FeatureKey.COMMON, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/ServerToolsCommon_preuninstall.sh"));
    addAction(FeatureKey.COMMON, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.COMMON));

    // Requirement built with allowingAnyChange over four parameters: service port, site-user
    // password, and landscape server address and port. The same object is passed to the pre, main
    // and rollback reconfigure actions. RECONFIGURE_VERIFY is added without it.
    final Requirement reqChangedDataCommon = ParameterRequirement.allowingAnyChange(Parameter.ServicePort, Parameter.SiteUserPassword, Parameter.LandscapeServerAddress, Parameter.LandscapeServerPort);
    addAction(FeatureKey.COMMON, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/ServerToolsCommon_prereconfig.sh"), reqChangedDataCommon);
    addAction(FeatureKey.COMMON, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/ServerToolsCommon_reconfig.sh"), reqChangedDataCommon);
    // RECONFIGURE_VERIFY reuses the script path registered for VERIFY.
    addAction(FeatureKey.COMMON, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/ServerToolsCommon_verify.sh"));
    // The rollback script for reconfiguration gets the same requirement object as the forward
    // reconfigure actions.
    addAction(FeatureKey.COMMON, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/ServerToolsCommon_reconfigrollback.sh"), reqChangedDataCommon);

    addAction(FeatureKey.COMMON, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/ServerToolsCommon_verify.sh"));

    // JAVA64 has upgrade, install, uninstall and verify actions but no rollback or reconfigure
    // actions.
    addAction(FeatureKey.JAVA64, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/ServerToolsJava_preupgrade.sh"));
    addAction(FeatureKey.JAVA64, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.JAVA64));
    addAction(FeatureKey.JAVA64, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/ServerToolsJava_postupgrade.sh"));

    addAction(FeatureKey.JAVA64, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/ServerToolsJava_preinstall.sh"));
    addAction(FeatureKey.JAVA64, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.JAVA64));
    addAction(FeatureKey.JAVA64, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/ServerToolsJava_postinstall.sh"));

    addAction(FeatureKey.JAVA64, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/ServerToolsJava_preuninstall.sh"));
    addAction(FeatureKey.JAVA64, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.JAVA64));

    addAction(FeatureKey.JAVA64, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/ServerToolsJava_verify.sh"));

    // TOMCAT repeats COMMON's layout, including the _PRE rollback scripts for upgrade and install.
    addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/ServerToolsTomcat_preupgrade.sh"));
    addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.TOMCAT));
    addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/ServerToolsTomcat_postupgrade.sh"));
    addAction(FeatureKey.TOMCAT, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/ServerToolsTomcat_upgraderollback.sh"));

    addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/ServerToolsTomcat_preinstall.sh"));
    addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.TOMCAT));
    addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/ServerToolsTomcat_postinstall.sh"));
    addAction(FeatureKey.TOMCAT, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/ServerToolsTomcat_installrollback.sh"));

    addAction(FeatureKey.TOMCAT, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/ServerToolsTomcat_preuninstall.sh"));
    addAction(FeatureKey.TOMCAT, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.TOMCAT));

    // Besides ServicePort, TOMCAT's requirement names the SLD certificate file, password and
    // checksum.
    final Requirement reqChangedDataTomcat = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SldSecurityCertificateFile,
        Parameter.SldSecurityCertificatePassword,
        Parameter.SldSecurityCertificateChecksum);
    addAction(FeatureKey.TOMCAT, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/ServerToolsTomcat_prereconfig.sh"), reqChangedDataTomcat);
    addAction(FeatureKey.TOMCAT, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/ServerToolsTomcat_reconfig.sh"), reqChangedDataTomcat);
    addAction(FeatureKey.TOMCAT, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/ServerToolsTomcat_verify.sh"));
    addAction(FeatureKey.TOMCAT, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/ServerToolsTomcat_reconfigrollback.sh"), reqChangedDataTomcat);

    addAction(FeatureKey.TOMCAT, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/ServerToolsTomcat_verify.sh"));

    // SLD, like several service features after it, also registers _POST rollback scripts and a
    // post-uninstall script, which the system features above do not.
    addAction(FeatureKey.SLD, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/SLD_preupgrade.sh"));
    addAction(FeatureKey.SLD, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.SLD));
    addAction(FeatureKey.SLD, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/SLD_postupgrade.sh"));
    addAction(FeatureKey.SLD, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/SLD_upgraderollback.sh"));
    addAction(FeatureKey.SLD, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/SLD_postupgraderollback.sh"));

    addAction(FeatureKey.SLD, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/SLD_preinstall.sh"));
    addAction(FeatureKey.SLD, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SLD));
    addAction(FeatureKey.SLD, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/SLD_postinstall.sh"));
    addAction(FeatureKey.SLD, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/SLD_installrollback.sh"));
    addAction(FeatureKey.SLD, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/SLD_postinstallrollback.sh"));

    addAction(FeatureKey.SLD, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/SLD_preuninstall.sh"));
    addAction(FeatureKey.SLD, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SLD));
    addAction(FeatureKey.SLD, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/SLD_postuninstall.sh"));

    // SLD's requirement adds the SLD database name, the Windows domain controller and credentials,
    // and the four HANA connection parameters to the port, site-user and landscape ones.
    final Requirement reqChangedDataSld = ParameterRequirement.allowingAnyChange(
        Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.SldDatabaseName,
        Parameter.WindowsDomainController,
        Parameter.WindowsDomainUserID,
        Parameter.WindowsDomainUserPassword,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword);
    addAction(FeatureKey.SLD, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/SLD_prereconfig.sh"), reqChangedDataSld);
    addAction(FeatureKey.SLD, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/SLD_reconfig.sh"), reqChangedDataSld);
    addAction(FeatureKey.SLD, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/SLD_verify.sh"));
    addAction(FeatureKey.SLD, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/SLD_reconfigrollback.sh"), reqChangedDataSld);

    addAction(FeatureKey.SLD, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/SLD_verify.sh"));

    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/ExtensionManager_preupgrade.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.EXTENSION_MANAGER));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/ExtensionManager_postupgrade.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/ExtensionManager_upgraderollback.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/ExtensionManager_postupgraderollback.sh"));

    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/ExtensionManager_preinstall.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.EXTENSION_MANAGER));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/ExtensionManager_postinstall.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/ExtensionManager_installrollback.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/ExtensionManager_postinstallrollback.sh"));

    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/ExtensionManager_preuninstall.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.EXTENSION_MANAGER));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/ExtensionManager_postuninstall.sh"));

    // EXTENSION_MANAGER's requirement has only the service port and the landscape server address
    // and port.
    final Requirement reqChangedDataExtMan = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort);
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/ExtensionManager_prereconfig.sh"), reqChangedDataExtMan);
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/ExtensionManager_reconfig.sh"), reqChangedDataExtMan);
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/ExtensionManager_verify.sh"));
    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/ExtensionManager_reconfigrollback.sh"), reqChangedDataExtMan);

    addAction(FeatureKey.EXTENSION_MANAGER, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/ExtensionManager_verify.sh"));

    addAction(FeatureKey.LICENSE, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/LicenseServer_preupgrade.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.LICENSE));
    addAction(FeatureKey.LICENSE, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/LicenseServer_postupgrade.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/LicenseServer_upgraderollback.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/LicenseServer_postupgraderollback.sh"));

    addAction(FeatureKey.LICENSE, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/LicenseServer_preinstall.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.LICENSE));
    addAction(FeatureKey.LICENSE, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/LicenseServer_postinstall.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/LicenseServer_installrollback.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/LicenseServer_postinstallrollback.sh"));

    addAction(FeatureKey.LICENSE, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/LicenseServer_preuninstall.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.LICENSE));
    addAction(FeatureKey.LICENSE, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/LicenseServer_postuninstall.sh"));

    // LICENSE adds the local network address and the license-server node, primary address and
    // primary port. setParameters restricts the node to standalone, primary or secondary.
    final Requirement reqChangedDataLicense = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.SldDatabaseName,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.LocalNetworkAddress,
        Parameter.LicenseServerNode,
        Parameter.LicenseServerPrimaryAddress,
        Parameter.LicenseServerPrimaryPort);
    addAction(FeatureKey.LICENSE, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/LicenseServer_prereconfig.sh"), reqChangedDataLicense);
    addAction(FeatureKey.LICENSE, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/LicenseServer_reconfig.sh"), reqChangedDataLicense);
    addAction(FeatureKey.LICENSE, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/LicenseServer_verify.sh"));
    addAction(FeatureKey.LICENSE, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/LicenseServer_reconfigrollback.sh"), reqChangedDataLicense);

    addAction(FeatureKey.LICENSE, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/LicenseServer_verify.sh"));

    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/JobService_preupgrade.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.JOB_SERVICE));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/JobService_postupgrade.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/JobService_upgraderollback.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/JobService_postupgraderollback.sh"));

    addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/JobService_preinstall.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.JOB_SERVICE));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/JobService_postinstall.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/JobService_installrollback.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/JobService_postinstallrollback.sh"));

    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/JobService_preuninstall.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.JOB_SERVICE));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/JobService_postuninstall.sh"));

    // JOB_SERVICE's requirement adds LocalNetworkAddress to the port, site-user and landscape set.
    final Requirement reqChangedDataJobService = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.LocalNetworkAddress);
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/JobService_prereconfig.sh"), reqChangedDataJobService);
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/JobService_reconfig.sh"), reqChangedDataJobService);
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/JobService_verify.sh"));
    addAction(FeatureKey.JOB_SERVICE, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/JobService_reconfigrollback.sh"), reqChangedDataJobService);

    addAction(FeatureKey.JOB_SERVICE, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/JobService_verify.sh"));

    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/MobileService_preupgrade.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.MOBILE_SERVICE));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/MobileService_postupgrade.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/MobileService_upgraderollback.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/MobileService_postupgraderollback.sh"));

    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/MobileService_preinstall.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.MOBILE_SERVICE));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/MobileService_postinstall.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/MobileService_installrollback.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/MobileService_postinstallrollback.sh"));

    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/MobileService_preuninstall.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.MOBILE_SERVICE));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/MobileService_postuninstall.sh"));

    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/MobileService_verify.sh"));

    // MOBILE_SERVICE combines the job-service set with the four HANA connection parameters.
    final Requirement reqChangedDataMobileService = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.LocalNetworkAddress,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword);
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/MobileService_prereconfig.sh"), reqChangedDataMobileService);
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/MobileService_reconfig.sh"), reqChangedDataMobileService);
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/MobileService_verify.sh"));
    addAction(FeatureKey.MOBILE_SERVICE, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/MobileService_reconfigrollback.sh"), reqChangedDataMobileService);

    // XAPP has no INSTALL_PRE script, so its install phase starts with the RPM action.
    addAction(FeatureKey.XAPP, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/XApp_preupgrade.sh"));
    addAction(FeatureKey.XAPP, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.XAPP));
    addAction(FeatureKey.XAPP, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/XApp_postupgrade.sh"));
    // AppFrameworkHanaRestartAction is registered in the *_VERIFY_PRE phase of upgrade, install
    // and uninstall, which are the only uses of those phases in this method.
    addAction(FeatureKey.XAPP, InstallPhase.UPGRADE_VERIFY_PRE, new AppFrameworkHanaRestartAction());
    addAction(FeatureKey.XAPP, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/XApp_upgraderollback.sh"));

    addAction(FeatureKey.XAPP, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.XAPP));
    addAction(FeatureKey.XAPP, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/XApp_postinstall.sh"));
    addAction(FeatureKey.XAPP, InstallPhase.INSTALL_VERIFY_PRE, new AppFrameworkHanaRestartAction());
    addAction(FeatureKey.XAPP, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/XApp_installrollback.sh"));

    // The pre-uninstall script is XApp_uninstall.sh, and no post-uninstall script is registered
    // for XAPP.
    addAction(FeatureKey.XAPP, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/XApp_uninstall.sh"));
    addAction(FeatureKey.XAPP, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.XAPP));
    addAction(FeatureKey.XAPP, InstallPhase.UNINSTALL_VERIFY_PRE, new AppFrameworkHanaRestartAction());

    // Besides the landscape and HANA parameters, XAPP's requirement includes its own certificate
    // action, file and password.
    final Requirement reqChangedDataXApp = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.XAppSecurityCertificateAction,
        Parameter.XAppSecurityCertificateFile,
        Parameter.XAppSecurityCertificatePassword,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword);
    addAction(FeatureKey.XAPP, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/XApp_prereconfig.sh"), reqChangedDataXApp);
    addAction(FeatureKey.XAPP, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/XApp_reconfig.sh"), reqChangedDataXApp);
    addAction(FeatureKey.XAPP, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/XApp_verify.sh"));
    addAction(FeatureKey.XAPP, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/XApp_reconfigrollback.sh"), reqChangedDataXApp);

    addAction(FeatureKey.XAPP, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/XApp_verify.sh"));

    // BCK_BackupService registers two UPGRADE_PRE actions in sequence: the pre-upgrade script,
    // then BackUpRemoteAction(false).
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/Backup_preupgrade.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UPGRADE_PRE, new BackUpRemoteAction(false));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.BCK_BackupService));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/Backup_postupgrade.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/Backup_upgraderollback.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/Backup_postupgraderollback.sh"));

    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/Backup_preinstall.sh"));
    // Install follows the same pattern, with BackUpRemoteAction(false) after the pre-install
    // script in INSTALL_PRE.
    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL_PRE, new BackUpRemoteAction(false));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.BCK_BackupService));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/Backup_postinstall.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/Backup_installrollback.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/Backup_postinstallrollback.sh"));
    // After an install rollback, the seven backup parameters go to ParameterCleanupAction,
    // following the post-rollback script in the same phase.
    addAction(FeatureKey.BCK_BackupService, InstallPhase.INSTALL_ROLLBACK_POST, new ParameterCleanupAction(Parameter.BackupServiceBackupCompression,
        Parameter.BackupServiceBackupSizeLimit,
        Parameter.BackupServicePathCRON,
        Parameter.BackupServicePathLog,
        Parameter.BackupServicePathTarget,
        Parameter.BackupServicePathWorking,
        Parameter.BackupHanaServers));

    addAction(FeatureKey.BCK_BackupService, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/Backup_preuninstall.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.BCK_BackupService));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/Backup_postuninstall.sh"));
    // The same seven parameters are cleaned after uninstall, following the post-uninstall script.
    addAction(FeatureKey.BCK_BackupService, InstallPhase.UNINSTALL_POST, new ParameterCleanupAction(Parameter.BackupServiceBackupCompression,
          Parameter.BackupServiceBackupSizeLimit,
          Parameter.BackupServicePathCRON,
          Parameter.BackupServicePathLog,
          Parameter.BackupServicePathTarget,
          Parameter.BackupServicePathWorking,
          Parameter.BackupHanaServers));

    // The requirement covers the backup paths, size limit, compression and HANA servers but not
    // BackupServicePathCRON, which the cleanup lists include.
    final Requirement reqChangedDataBackupService = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.BackupServiceBackupCompression,
        Parameter.BackupServiceBackupSizeLimit,
        Parameter.BackupServicePathLog,
        Parameter.BackupServicePathTarget,
        Parameter.BackupServicePathWorking,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword,
        Parameter.BackupHanaServers);
    addAction(FeatureKey.BCK_BackupService, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/Backup_prereconfig.sh"), reqChangedDataBackupService);
    addAction(FeatureKey.BCK_BackupService, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/Backup_reconfig.sh"), reqChangedDataBackupService);
    // A second RECONFIGURE action, registered after the reconfig script. Unlike the script before
    // it, it is added without a requirement.
    addAction(FeatureKey.BCK_BackupService, InstallPhase.RECONFIGURE, new BackUpRemoteAction(false));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/Backup_verify.sh"));
    addAction(FeatureKey.BCK_BackupService, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/Backup_reconfigrollback.sh"), reqChangedDataBackupService);

    // On reconfigure rollback, the backup parameters go to ParameterRevertAction, which is
    // registered after the rollback script for the same phase.
    addAction(FeatureKey.BCK_BackupService, InstallPhase.RECONFIGURE_ROLLBACK, new ParameterRevertAction(Parameter.BackupServiceBackupCompression,
        Parameter.BackupServiceBackupSizeLimit,
        Parameter.BackupServicePathCRON,
        Parameter.BackupServicePathCRON,
        Parameter.BackupServicePathLog,
        Parameter.BackupServicePathTarget,
        Parameter.BackupServicePathWorking,
        Parameter.BackupHanaServers));

    addAction(FeatureKey.BCK_BackupService, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/Backup_verify.sh"));

    // B1_SERVICE_LAYER_APACHE is a SYSTEM feature with no pre-install script and no reconfigure
    // actions.
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/httpd_preupgrade.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1_SERVICE_LAYER_APACHE));
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/httpd_postupgrade.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/httpd_upgraderollback.sh"));

    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1_SERVICE_LAYER_APACHE));
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/httpd_postinstall.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/httpd_installrollback.sh"));

    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/httpd_preuninstall.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1_SERVICE_LAYER_APACHE));

    addAction(FeatureKey.B1_SERVICE_LAYER_APACHE, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/httpd_verify.sh"));

    // The service-layer component also has no INSTALL_PRE script.
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/ServiceLayer_preupgrade.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/ServiceLayer_postupgrade.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/ServiceLayer_upgraderollback.sh"));

    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/ServiceLayer_postinstall.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/ServiceLayer_installrollback.sh"));

    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/ServiceLayer_preuninstall.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT));
    // Uninstalling the service layer ends with ParameterCleanupAction on its port number, servers,
    // member-only flag and thread-per-server setting.
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.UNINSTALL_POST, new ParameterCleanupAction(Parameter.ServiceLayerPortNumber,
        Parameter.ServiceLayerServers,
        Parameter.ServiceLayerMemberOnly,
        Parameter.ServiceLayerThreadPerServer));

    // The service-layer requirement includes the SLD certificate file and password and the four
    // service-layer parameters, along with the landscape and HANA ones.
    final Requirement reqChangedDataServiceLayer = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.SldSecurityCertificateFile,
        Parameter.SldSecurityCertificatePassword,
        Parameter.ServiceLayerServers,
        Parameter.ServiceLayerMemberOnly,
        Parameter.ServiceLayerPortNumber,
        Parameter.ServiceLayerThreadPerServer,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword);
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/ServiceLayer_prereconfig.sh"), reqChangedDataServiceLayer);
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/ServiceLayer_reconfig.sh"), reqChangedDataServiceLayer);
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/ServiceLayer_verify.sh"));
    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/ServiceLayer_reconfigrollback.sh"), reqChangedDataServiceLayer);

    addAction(FeatureKey.B1_SERVICE_LAYER_COMPONENT, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/ServiceLayer_verify.sh"));

    // SERVER_SYS_COMPONENT has only the three RPM actions, with no scripts, verify or rollback.
    addAction(FeatureKey.SERVER_SYS_COMPONENT, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SERVER_SYS_COMPONENT));
    addAction(FeatureKey.SERVER_SYS_COMPONENT, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SERVER_SYS_COMPONENT));
    addAction(FeatureKey.SERVER_SYS_COMPONENT, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.SERVER_SYS_COMPONENT));

    // SERVER_SHARE has install, rollback, uninstall and verify actions but nothing for UPGRADE.
    addAction(FeatureKey.SERVER_SHARE, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SERVER_SHARE));
    addAction(FeatureKey.SERVER_SHARE, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/CreateSHR_postinstall.sh"));
    addAction(FeatureKey.SERVER_SHARE, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/CreateSHR_installrollback.sh"));

    addAction(FeatureKey.SERVER_SHARE, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/CreateSHR_preuninstall.sh"));
    addAction(FeatureKey.SERVER_SHARE, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SERVER_SHARE));

    addAction(FeatureKey.SERVER_SHARE, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/CreateSHR_verify.sh"));

    // SERVER_COMMON_DB is a DBFeature and gets no RPM action; all of its install, uninstall and
    // reconfigure work is done by scripts.
    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/CreateCommonDB_postinstall.sh"));
    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/CreateCommonDB_installrollback.sh"));

    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/CreateCommonDB_preuninstall.sh"));

    // Only the four HANA connection parameters guard the common database's reconfigure scripts.
    final Requirement reqChangedDataCommonDb = ParameterRequirement.allowingAnyChange(Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort, Parameter.HanaDatabaseUserID, Parameter.HanaDatabasePassword);
    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/CreateCommonDB_prereconfig.sh"), reqChangedDataCommonDb);
    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/CreateCommonDB_reconfig.sh"), reqChangedDataCommonDb);
    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/CreateCommonDB_verify.sh"));
    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/CreateCommonDB_reconfigrollback.sh"), reqChangedDataCommonDb);

    addAction(FeatureKey.SERVER_COMMON_DB, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/CreateCommonDB_verify.sh"));

    // The sets are parsed again because those in setFeatureDependencies are local to that method.
    EnumSet<FeatureKey> demoDbKeys = FeatureKey.parse(REGEX_SERVER_DEMO);
    EnumSet<FeatureKey> helpKeys = FeatureKey.parse(REGEX_SERVER_HELP);

    // Demo databases get scripts only, and the same four script paths are shared by every country
    // key.
    for (FeatureKey key : demoDbKeys) {
      addAction(key, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/CreateDemoDB_postinstall.sh"));
      addAction(key, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/CreateDemoDB_installrollback.sh"));
      // This is the only uninstall script action that passes true as its second argument.
      addAction(key, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/CreateDemoDB_preuninstall.sh", true));
      addAction(key, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/CreateDemoDB_verify.sh"));
    }

    // Each help language is an RpmFeature, so it gets RPM install and uninstall actions bound to
    // its own key, plus the shared help scripts.
    for (FeatureKey key : helpKeys) {
      addAction(key, InstallPhase.INSTALL, new RpmInstallAction(key));
      addAction(key, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/CreateHelp_postinstall.sh"));
      addAction(key, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/CreateHelp_installrollback.sh"));
      addAction(key, InstallPhase.UNINSTALL, new RpmUninstallAction(key));
      addAction(key, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/CreateHelp_verify.sh"));
    }

    // SERVER_ADDONS and SERVER_OUTLOOK_INT follow the help shape: RPM install and uninstall,
    // post-install and rollback scripts, a verify script, and no upgrade actions.
    addAction(FeatureKey.SERVER_ADDONS, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SERVER_ADDONS));
    addAction(FeatureKey.SERVER_ADDONS, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/CreateAddons_postinstall.sh"));
    addAction(FeatureKey.SERVER_ADDONS, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/CreateAddons_installrollback.sh"));

    addAction(FeatureKey.SERVER_ADDONS, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SERVER_ADDONS));

    addAction(FeatureKey.SERVER_ADDONS, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/CreateAddons_verify.sh"));

    addAction(FeatureKey.SERVER_OUTLOOK_INT, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SERVER_OUTLOOK_INT));
    addAction(FeatureKey.SERVER_OUTLOOK_INT, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/CreateOI_postinstall.sh"));
    addAction(FeatureKey.SERVER_OUTLOOK_INT, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/CreateOI_installrollback.sh"));

    addAction(FeatureKey.SERVER_OUTLOOK_INT, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SERVER_OUTLOOK_INT));

    addAction(FeatureKey.SERVER_OUTLOOK_INT, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/CreateOI_verify.sh"));

    // B1A_COMMON carries every script for the analytics group; the six leaves below have RPM
    // actions only.
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/Analytics_preupgrade.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UPGRADE, new RemoveZerogAction());
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_COMMON));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/Analytics_postupgrade.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/Analytics_upgraderollback.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/Analytics_postupgraderollback.sh"));

    addAction(FeatureKey.B1A_COMMON, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/Analytics_preinstall.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_COMMON));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/Analytics_postinstall.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/Analytics_installrollback.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/Analytics_postinstallrollback.sh"));

    addAction(FeatureKey.B1A_COMMON, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/Analytics_preuninstall.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_COMMON));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/Analytics_postuninstall.sh"));

    // The port, site-user, landscape and HANA parameters guard the analytics reconfigure scripts.
    final Requirement reqChangedDataB1A = ParameterRequirement.allowingAnyChange(Parameter.ServicePort,
        Parameter.SiteUserPassword,
        Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort,
        Parameter.HanaDatabaseServer,
        Parameter.HanaDatabaseServerPort,
        Parameter.HanaDatabaseUserID,
        Parameter.HanaDatabasePassword);
    addAction(FeatureKey.B1A_COMMON, InstallPhase.RECONFIGURE_PRE, new LinuxScriptConfigureAction("/Analytics_prereconfig.sh"), reqChangedDataB1A);
    addAction(FeatureKey.B1A_COMMON, InstallPhase.RECONFIGURE, new LinuxScriptConfigureAction("/Analytics_reconfig.sh"), reqChangedDataB1A);
    addAction(FeatureKey.B1A_COMMON, InstallPhase.RECONFIGURE_VERIFY, new LinuxScriptVerifyAction("/Analytics_verify.sh"));
    addAction(FeatureKey.B1A_COMMON, InstallPhase.RECONFIGURE_ROLLBACK, new LinuxScriptConfigureAction("/Analytics_reconfigrollback.sh"), reqChangedDataB1A);

    addAction(FeatureKey.B1A_COMMON, InstallPhase.VERIFY, new LinuxScriptVerifyAction("/Analytics_verify.sh"));

    // None of the analytics leaves has scripts, verify or reconfigure actions. Their processing
    // status comes from B1A_COMMON, as set in setFeatureProperties.
    addAction(FeatureKey.B1A_OLAP, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_OLAP));

    addAction(FeatureKey.B1A_OLAP, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_OLAP));

    addAction(FeatureKey.B1A_OLAP, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_OLAP));

    addAction(FeatureKey.B1A_ENT_SEARCH, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_ENT_SEARCH));

    addAction(FeatureKey.B1A_ENT_SEARCH, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_ENT_SEARCH));

    addAction(FeatureKey.B1A_ENT_SEARCH, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_ENT_SEARCH));

    addAction(FeatureKey.B1A_SRVC_CONFIG, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_SRVC_CONFIG));

    addAction(FeatureKey.B1A_SRVC_CONFIG, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_SRVC_CONFIG));

    addAction(FeatureKey.B1A_SRVC_CONFIG, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_SRVC_CONFIG));

    addAction(FeatureKey.B1A_SRVC_DASH, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_SRVC_DASH));

    addAction(FeatureKey.B1A_SRVC_DASH, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_SRVC_DASH));

    addAction(FeatureKey.B1A_SRVC_DASH, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_SRVC_DASH));

    addAction(FeatureKey.B1A_SRVC_REPLI, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_SRVC_REPLI));
    addAction(FeatureKey.B1A_SRVC_REPLI, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_SRVC_REPLI));
    addAction(FeatureKey.B1A_SRVC_REPLI, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_SRVC_REPLI));

    addAction(FeatureKey.B1A_PRED_ANALYS, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.B1A_PRED_ANALYS));
    addAction(FeatureKey.B1A_PRED_ANALYS, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.B1A_PRED_ANALYS));
    addAction(FeatureKey.B1A_PRED_ANALYS, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.B1A_PRED_ANALYS));

    // SLD_AGENT has full sets of upgrade, install and uninstall scripts but no verify or
    // reconfigure actions.
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE_PRE, new LinuxScriptUpgradeAction("/SLDAgent_preupgrade.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE, new RpmUpgradeAction(FeatureKey.SLD_AGENT));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE_POST, new LinuxScriptUpgradeAction("/SLDAgent_postupgrade.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE_ROLLBACK_PRE, new LinuxScriptUpgradeAction("/SLDAgent_upgraderollback.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UPGRADE_ROLLBACK_POST, new LinuxScriptUpgradeAction("/SLDAgent_postupgraderollback.sh"));

    addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL_PRE, new LinuxScriptInstallAction("/SLDAgent_preinstall.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL, new RpmInstallAction(FeatureKey.SLD_AGENT));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL_POST, new LinuxScriptInstallAction("/SLDAgent_postinstall.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL_ROLLBACK_PRE, new LinuxScriptInstallAction("/SLDAgent_installrollback.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.INSTALL_ROLLBACK_POST, new LinuxScriptInstallAction("/SLDAgent_postinstallrollback.sh"));

    addAction(FeatureKey.SLD_AGENT, InstallPhase.UNINSTALL_PRE, new LinuxScriptUninstallAction("/SLDAgent_preuninstall.sh"));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UNINSTALL, new RpmUninstallAction(FeatureKey.SLD_AGENT));
    addAction(FeatureKey.SLD_AGENT, InstallPhase.UNINSTALL_POST, new LinuxScriptUninstallAction("/SLDAgent_postuninstall.sh"));
  }

  /**
   * Registers parameter rules: legacy values translated to current ones, allowed values, defaults,
   * fixed values, and the parameter lists passed to enableModification and enableConfiguration.
   * The allowed SelectedFeatures values are derived from the feature tree, so this method must run
   * after setFeatures.
   */
  private void setParameters(ParameterAccess parameters) {

    // Each addLegacyValue maps an older SelectedFeatures value to a current feature key string,
    // for example SERVERTOOLS to the SERVER_TOOLS key.
    parameters.addLegacyValue(Parameter.SelectedFeatures, "SLD", FeatureKey.SLD.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "SERVERTOOLS", FeatureKey.SERVER_TOOLS.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "XAPP", FeatureKey.XAPP.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "LANDSCAPE", FeatureKey.LANDSCAPE.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "LICENSE", FeatureKey.LICENSE.getKey());
    parameters.addLegacyValue(Parameter.SelectedFeatures, "MAILER", FeatureKey.JOB_SERVICE.getKey());
    // Two legacy spellings map to JOB_SERVICE, which also has B1ServerToolsMailer as its former
    // key.
    parameters.addLegacyValue(Parameter.SelectedFeatures, "B1SERVERTOOLSMAILER", FeatureKey.JOB_SERVICE.getKey());

    // The legacy certificate actions map onto the current short values, SELFSIGNED to self and
    // SPECIFIED to p12. Both are in the allowed list set below.
    parameters.addLegacyValue(Parameter.SldSecurityCertificateAction, "SELFSIGNED", "self");
    parameters.addLegacyValue(Parameter.SldSecurityCertificateAction, "SPECIFIED", "p12");
    // The XApp legacy values SKIP and REUSE_SLD become none and reuse, which are among the six
    // allowed values below.
    parameters.addLegacyValue(Parameter.XAppSecurityCertificateAction, "SKIP", "none");
    parameters.addLegacyValue(Parameter.XAppSecurityCertificateAction, "REUSE_SLD", "reuse");

    // Boolean-like parameters are limited to the strings true and false.
    parameters.addValidValues(Parameter.InstallationFolderCorrectPermissions, "true", "false");
    // The protocol and server type take their allowed values from Constants rather than literals.
    parameters.addValidValues(Parameter.LandscapeServerProtocol, Constants.LANDSCAPE_SERVER_PROTOCOLS);
    parameters.addValidValues(Parameter.LandscapeServerType, Constants.LANDSCAPE_SERVER_TYPES);
    parameters.addValidValues(Parameter.LandscapeInstallationType, "create", "connect");
    parameters.addValidValues(Parameter.LicenseServerAction, "none", "register", "force-register");
    parameters.addValidValues(Parameter.LicenseServerNode, "standalone", "primary", "secondary");
    parameters.addValidValues(Parameter.SldSecurityCertificateAction, "self", "p12");
    parameters.addValidValues(Parameter.XAppSecurityCertificateAction, "undefined", "none", "p12", "pse", "self", "reuse");
    parameters.addValidValues(Parameter.HanaShouldRestart, "true", "false");
    parameters.addValidValues(Parameter.HanaSupportsAFL, "true", "false");
    parameters.addValidValues(Parameter.HanaSupportsScriptServer, "true", "false");
    parameters.addValidValues(Parameter.WindowsDomainAction, "skip", "use");
    parameters.addValidValues(Parameter.B1ServerSharedFolderOverwrite, "true", "false");
    // B1SetAutostartForSamba is the one flag that also allows none besides true and false.
    parameters.addValidValues(Parameter.B1SetAutostartForSamba, "true", "false", "none");
    parameters.addValidValues(Parameter.BackupServiceBackupCompression, "true", "false");
    parameters.addValidValues(Parameter.B1ServiceUsersGroupsCleanUp, "true", "false");
    parameters.addValidValues(Parameter.ServiceLayerMemberOnly, "true", "false");

    // The allowed SelectedFeatures values are the keys of every streamed feature not typed SYSTEM.
    // TOMCAT, JAVA64, COMMON, SUPPORT, B1A_COMMON, B1_SERVICE_LAYER_APACHE and
    // SERVER_SYS_COMPONENT were built as SYSTEM in setFeatures, so they cannot be named.
    parameters.addValidValues(Parameter.SelectedFeatures, features().stream().filter(feature -> !feature.hasType(Feature.FeatureType.SYSTEM)).map(Feature::getKey).collect(Collectors.toList()));

    parameters.addValidValues(Parameter.DeleteB1SHR, "true", "false");

    parameters.addValidValues(Parameter.CdRepositaryAction, "none", "create");
    parameters.addValidValues(Parameter.CentralLogAction, "none", "create");
    // SldDatabaseAction accepts the same create and connect pair as LandscapeInstallationType.
    parameters.addValidValues(Parameter.SldDatabaseAction, "create", "connect");

    // The defaults are the install folder, service port 40000, and self as the SLD certificate
    // action, which is one of its allowed values.
    parameters.addDefaultValue(Parameter.InstallationFolder, "/usr/sap/SAPBusinessOne");
    parameters.addDefaultValue(Parameter.ServicePort, "40000");
    parameters.addDefaultValue(Parameter.SldSecurityCertificateAction, "self");

    // These two are set with setValue rather than given as defaults.
    parameters.setValue(Parameter.InstallationPropertiesFile, ".installer.properties");
    parameters.setValue(Parameter.PathToAdminGuide, "/B1_for_SAP_HANA_Admin_Guide.pdf");

    // Covers the installation folder, network, landscape, certificate, HANA, Windows domain,
    // shared-folder, backup, service-layer, license-server, repository and central-log parameters.
    parameters.enableModification(
        Parameter.InstallationFolder
        , Parameter.InstallationFolderCorrectPermissions
        , Parameter.ServicePort
        , Parameter.LocalNetworkAddress
        , Parameter.LandscapeServerAddress
        , Parameter.LandscapeServerPort
        , Parameter.LandscapeServerProtocol
        , Parameter.LandscapeServerType
        , Parameter.SiteUserID
        , Parameter.SiteUserPassword
        , Parameter.SldDatabaseName
        , Parameter.SldDatabaseAction
        , Parameter.SldSecurityCertificateAction
        , Parameter.SldSecurityCertificateFile
        , Parameter.SldSecurityCertificatePassword
        , Parameter.SldSecurityCertificateChecksum
        , Parameter.XAppSecurityCertificateAction
        , Parameter.XAppSecurityCertificateFile
        , Parameter.XAppSecurityCertificatePassword
        , Parameter.HanaDatabaseServer
        , Parameter.HanaDatabaseServerPort
        , Parameter.HanaSldDatabaseName
        , Parameter.HanaDatabaseUserID
        , Parameter.HanaDatabasePassword
        , Parameter.HanaShouldRestart
        , Parameter.WindowsDomainAction
        , Parameter.WindowsDomainName
        , Parameter.WindowsDomainController
        , Parameter.WindowsDomainUserID
        , Parameter.WindowsDomainUserPassword
        , Parameter.B1ServerSharedFolderOverwrite
        , Parameter.B1SetAutostartForSamba
        , Parameter.B1TechUserPassword
        , Parameter.SelectedFeatures
        , Parameter.SelectedFeaturesWithDatabasesToRemove
        , Parameter.BackupServicePathWorking
        , Parameter.BackupServicePathTarget
        , Parameter.BackupServicePathLog
        , Parameter.BackupServiceBackupSizeLimit
        , Parameter.BackupServiceBackupCompression
        , Parameter.BackupHanaServers
        , Parameter.ServiceLayerPortNumber
        , Parameter.ServiceLayerServers
        , Parameter.ServiceLayerMemberOnly
        , Parameter.ServiceLayerThreadPerServer
        , Parameter.ServiceLayerLicenseServer
        , Parameter.ServiceLayerLicenseServerPort
        , Parameter.LicenseServerAction
        , Parameter.LicenseServerNode
        , Parameter.LicenseServerPrimaryAddress
        , Parameter.LicenseServerPrimaryPort
        , Parameter.LandscapeInstallationType
        , Parameter.DeleteB1SHR
        , Parameter.DoAccessibilityCheck
        , Parameter.SHRInfoLocalPath
        , Parameter.SHRInfoLocalPathCheck
        , Parameter.SHRInfoNetworkPath
        , Parameter.SHRInfoNetworkPathCheck
        , Parameter.SHRInfoCommonPath
        , Parameter.SHRInfoCommonPathCheck
        , Parameter.SHRInfoLocalLogPath
        , Parameter.SHRInfoLocalLogPathCheck
        , Parameter.SHRInfoNetworkLogPath
        , Parameter.SHRInfoNetworkLogPathCheck
        , Parameter.RepositoryPath
        , Parameter.RepositoryUser
        , Parameter.RepositoryPassword
        , Parameter.CentralLogPath
        , Parameter.CentralLogUser
        , Parameter.CentralLogPassword
        , Parameter.B1ServiceUser
        , Parameter.CdRepositaryAction
        , Parameter.CentralLogAction
        , Parameter.NetworkCentralLogPath
        , Parameter.NetworkRepositoryPath
    );

    // A narrower list than the one above. Every parameter passed to enableConfiguration also
    // appears in the enableModification call.
    parameters.enableConfiguration(
        Parameter.ServicePort
      , Parameter.LocalNetworkAddress
      , Parameter.LandscapeServerAddress
      , Parameter.LandscapeServerPort
      , Parameter.SiteUserPassword
      , Parameter.HanaDatabaseServer
      , Parameter.HanaDatabaseServerPort
      , Parameter.HanaDatabaseUserID
      , Parameter.HanaDatabasePassword
      , Parameter.SldDatabaseName
      , Parameter.BackupServicePathWorking
      , Parameter.BackupServicePathTarget
      , Parameter.BackupServicePathLog
      , Parameter.BackupServiceBackupSizeLimit
      , Parameter.BackupServiceBackupCompression
      , Parameter.BackupHanaServers
      , Parameter.ServiceLayerPortNumber
      , Parameter.ServiceLayerServers
      , Parameter.ServiceLayerMemberOnly
      , Parameter.ServiceLayerThreadPerServer
      , Parameter.LicenseServerNode
      , Parameter.LicenseServerPrimaryAddress
      , Parameter.LicenseServerPrimaryPort
      , Parameter.SldSecurityCertificateAction
      , Parameter.SldSecurityCertificateFile
      , Parameter.SldSecurityCertificatePassword
      , Parameter.SldSecurityCertificateChecksum
      , Parameter.CdRepositaryAction
      , Parameter.CentralLogAction
      , Parameter.WindowsDomainAction
      , Parameter.WindowsDomainName
      , Parameter.WindowsDomainController
      , Parameter.WindowsDomainUserID
      , Parameter.WindowsDomainUserPassword
    );
  }

  /**
   * Calls navigator.add once per step, in this sequence, with the attributes INTERACTIVE, OPTIONAL
   * and SUPPLEMENTARY. The steps passed without attributes are the preparation and detection ones,
   * such as InitialPreparationStep, ZerogRegistryStep and FeatureDetectionStep.
   */
  @Override
  public final void registerSteps(WizardNavigator navigator) {
    // The welcome step is built inline with StepBuilder. Its only collector is for GRAPHIC mode, a
    // WelcomePanel created by the supplier when needed.
    navigator.add(
        new StepBuilder(wizard, "installer-step-welcome")
            .withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new WelcomePanel(wizard))
            .create(),
        NavigableStep.Attribute.INTERACTIVE);
    // Preparation, ZerogRegistryStep and HANA client detection follow the welcome step, with no
    // attributes.
    navigator.add(new InitialPreparationStep(wizard));
    navigator.add(new ZerogRegistryStep(wizard));
    navigator.add(new HanaClientDetectionStep(wizard));
    // The feature-detection output step has only a SILENT collector and a requirement allowing the
    // COMPONENT_DETECTION purpose.
    navigator.add(
        new StepBuilder(wizard, "installer-step-detection-of-features-output")
          .withRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.COMPONENT_DETECTION))
          .withCollector(InstallWizard.WizardMode.SILENT, () -> new FeatureDetectionCollector(wizard))
          .create(),
        NavigableStep.Attribute.INTERACTIVE);
    // InstallFolderStep is both INTERACTIVE and OPTIONAL. OPTIONAL also marks the dependencies,
    // service-port, certificate, license, backup, HANA entries, shared-folder and service-layer
    // steps.
    navigator.add(new InstallFolderStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    // The network-address and HANA-database reconfigure steps come before feature detection and
    // selection.
    navigator.add(new NetworkAddressReconfigStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new HanaDatabaseReconfigStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    // DatabaseAvailabilityStep and FeatureDetectionStep come before FeatureSelectionStep, and
    // FeatureHardwareStep and RepairDetectionStep come right after it.
    navigator.add(new DatabaseAvailabilityStep(wizard));
    navigator.add(new FeatureDetectionStep(wizard));
    navigator.add(new FeatureSelectionStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new FeatureHardwareStep(wizard));
    navigator.add(new RepairDetectionStep(wizard));
    navigator.add(new NetworkAddressStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new NetworkAddressConflictStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    // B1ServiceUserAndGroupStep has no attributes, while the clean-up step after it is
    // INTERACTIVE.
    navigator.add(new B1ServiceUserAndGroupStep(wizard));
    navigator.add(new B1ServiceUserAndGroupCleanUpStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new FeatureDependenciesStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new ServicePortStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new SLDInstallationTypeStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new SiteUserStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new UniversalCertificateStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new SLDServerStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new RepositoryStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new LicenseServerModeStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new LicenseServerRegisterStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    // The HANA database step is followed by the SLD database step, HanaLibraryStep with no
    // attributes, and then DatabaseRemovalStep.
    navigator.add(new HanaDatabaseStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new SldDatabaseStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new HanaLibraryStep(wizard));
    navigator.add(new DatabaseRemovalStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new BackupServiceSettingsStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new HanaDatabaseEntriesStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    // HanaDatabaseEntryStep directly follows HanaDatabaseEntriesStep and is the only step marked
    // SUPPLEMENTARY.
    navigator.add(new HanaDatabaseEntryStep(wizard) , NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.SUPPLEMENTARY);
    navigator.add(new HanaRestartStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new SharedFolderInfoBeforeStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new SharedFolderInfoStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new SharedFolderConfigurationStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    navigator.add(new WindowsDomainAuthenticationStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new ServiceLayerStep(wizard), NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
    // The review, install progress, rollback progress, result and warning steps close the sequence
    // before the finish step.
    navigator.add(new ReviewStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new InstallProgressStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new RollbackProgressStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new ResultStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    navigator.add(new WarningStep(wizard), NavigableStep.Attribute.INTERACTIVE);
    // The finish step is built like the welcome step, inline with only a GRAPHIC collector, a
    // FinishPanel.
    navigator.add(
        new StepBuilder(wizard, "installer-step-finish")
            .withCollector(InstallWizard.WizardMode.GRAPHIC, () -> new FinishPanel(wizard))
            .create(),
        NavigableStep.Attribute.INTERACTIVE);
  }

  /**
   * Maps each demo country code, in array order, to a DBFeature of type DEFAULT. Its key string is
   * the SERVER_DEMO_DB key, an underscore and the code, for example <group>_AR for AR, so the 39
   * codes give 39 features.
   */
  private List<Feature> createDemoDbFeatures() {
    return Arrays
        .stream(DEMODB_LOCALIZATIONS)
        .map(localization -> String.format("%s_%s", FeatureKey.SERVER_DEMO_DB.getKey(), localization))
        .map(key -> new DBFeature(wizard, key, Feature.FeatureType.DEFAULT))
        .collect(Collectors.toList());
  }

  /**
   * Builds the same kind of key string for each help language, for example <group>_PTBR. It turns
   * the string into a FeatureKey with FeatureKey.identify and wraps it in an RpmFeature. Unlike
   * the demo features, the key is resolved here and no FeatureType is passed.
   */
  private List<Feature> createHelpFeatures() {
    return Arrays
        .stream(HELP_LOCALIZATIONS)
        .map(localization -> String.format("%s_%s", FeatureKey.SERVER_HELP.getKey(), localization))
        .map(FeatureKey::identify)
        .map(key -> new RpmFeature(wizard, key))
        .collect(Collectors.toList());
  }
}
