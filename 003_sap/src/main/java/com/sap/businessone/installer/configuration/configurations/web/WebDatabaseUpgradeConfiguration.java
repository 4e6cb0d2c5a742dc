/*
 * Builds the wizard configuration that upgrades the SBO-COMMON database and company databases, and
 * defines the DatabaseStatus values that decide which databases may be chosen. The constructor
 * first fills the inherited feature tree with the common database feature and an empty company
 * group, and then prefills parameters. registerSteps lays out the web steps, including a setup
 * type step and a backup step, and passes the landscape execution kept from construction to the
 * final step.
 */
package com.sap.businessone.installer.configuration.configurations.web;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.configuration.components.component.DBFeature;
import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureGroup;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.database.SqlCommand;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.navigation.NavigableStep;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.installer.wizard.step.database.DatabaseBackupWebStep;
import com.sap.businessone.installer.wizard.step.database.DatabaseDetectionWebStep;
import com.sap.businessone.installer.wizard.step.database.DatabaseServerWebStep;
import com.sap.businessone.installer.wizard.step.generic.DatabaseUpgradeSelectionWebStep;
import com.sap.businessone.installer.wizard.step.generic.DatabasesConfigFileStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.generic.SetupTypeWebStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.landscape.SiteUserWebStep;
import com.sap.businessone.installer.wizard.step.shared.HanaClientDetectionStep;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Web databases upgrade {@link Configuration}
 */
public class WebDatabaseUpgradeConfiguration extends Configuration
{
    /** The database backup property name **/
    public static final String DATABASE_BACKUP = "property-database-backup";

    /** The database status property name **/
    public static final String DATABASE_STATUS = "property-database-status";

    /****************/
    /* Construction */
    /****************/
    /**
     * Constructs a newly allocated <code>WebDatabaseUpgradeConfiguration</code> object.
     */
    public WebDatabaseUpgradeConfiguration(InstallWizard wizard, ILandscapeExecution execution)
    {
        // Java runs the superclass constructor first, and the setFeatures and setParameters calls
        // below rely on the wizard reference and on the features() and parameters() accessors it
        // provides.
        super(wizard);
        // The field is final, so it must be assigned here; registerSteps hands it to
        // DatabasesConfigFileStep.
        this.landscapeExecution = execution;
        setFeatures(features().getRoot());
        setParameters(parameters());
    }

    /**
     * Gets this <code>com.sap.businessone.installer.configuration.Configuration</code> translation identifier
     *
     * @return The translation id for this <code>com.sap.businessone.installer.configuration.Configuration</code>
     */
    @Override
    public final String translationId()
    {
        return "web.database.upgrade";
    }

    /**
     * Equips the {@link Feature}s
     *
     * @param root The root {@link Feature}
     */
    private void setFeatures(Feature root)
    {
        // The company database group is created with no members and no Database of its own; only
        // the common feature is given a Database below.
        root.add(new DBFeature(wizard, FeatureKey.SERVER_COMMON_DB),
                 new FeatureGroup(wizard, FeatureKey.SERVER_COMPANY_DB));

        // This call must follow the add call above so that the new children are in the stream;
        // every feature the stream yields at that point accepts every Purpose value.
        features().stream().forEach(feature -> feature.allowPurpose(Purpose.values()));

        // If find does not locate the common feature, the block is skipped and that feature gets
        // no Database.
        features().find(FeatureKey.SERVER_COMMON_DB).ifPresent(feature -> {
            // The name is the same on both grammars, while the schema is SBOCOMMON on HANA and
            // SBO-COMMON on MSSQL, where the query brackets it.
            Database database = new Database("SBO-COMMON", "SBO-COMMON");
            database.setSchema(SqlGrammar.HANA, "SBOCOMMON");
            database.setSchema(SqlGrammar.MSSQL, "SBO-COMMON");

            // The version comes from the Version column of table SINF, with grammar-specific
            // quoting and the ${SCHEMA} placeholder in place of a literal schema.
            SqlCommand query = SqlCommand.create(database)
                                   .set(SqlGrammar.HANA, "SELECT \"Version\" FROM ${SCHEMA}.SINF")
                                   .set(SqlGrammar.MSSQL, "SELECT Version FROM [${SCHEMA}].dbo.SINF");
            // The groups split a digit run as leading digits, two digits, and the last three
            // digits; for 930170 they are 9, 30 and 170.
            database.setVersionQuery(query, Pattern.compile("(\\d+)(\\d{2})(\\d{3})"));
            feature.setDatabase(database);
        });
    }

    /**
     * Prefills the {@link Parameter}s
     *
     * @param parameters The {@link ParameterAccess}
     */
    private void setParameters(ParameterAccess parameters)
    {
        // Boolean-like parameters take the strings "true" and "false". B1SetAutostartForSamba also
        // admits "none", and WindowsDomainAction takes "skip" or "use".
        parameters.addValidValues(Parameter.InstallationFolderCorrectPermissions,
                                  "true", "false");
        parameters.addValidValues(Parameter.LandscapeServerProtocol, Constants.LANDSCAPE_SERVER_PROTOCOLS);
        parameters.addValidValues(Parameter.LandscapeServerType, Constants.LANDSCAPE_SERVER_TYPES);
        parameters.addValidValues(Parameter.HanaShouldRestart,
                                  "true", "false");
        parameters.addValidValues(Parameter.HanaSupportsAFL,
                                  "true", "false");
        parameters.addValidValues(Parameter.HanaSupportsScriptServer,
                                  "true", "false");
        parameters.addValidValues(Parameter.WindowsDomainAction,
                                  "skip", "use");
        parameters.addValidValues(Parameter.B1ServerSharedFolderOverwrite,
                                  "true", "false");
        parameters.addValidValues(Parameter.B1SetAutostartForSamba,
                                  "true", "false", "none");
        parameters.addValidValues(Parameter.BackupServiceBackupCompression,
                                  "true", "false");
        parameters.addValidValues(Parameter.B1ServiceUsersGroupsCleanUp,
                                  "true", "false");
        parameters.addValidValues(Parameter.ServiceLayerMemberOnly,
                                  "true", "false");
        // DatabaseBackupOption accepts default, folder or network. Its default set below is
        // "default", and it is also in the modifiable list.
        parameters.addValidValues(Parameter.DatabaseBackupOption,
                                  "default", "folder", "network");

        parameters.addDefaultValue(Parameter.InstallationFolder,
                                   "/usr/sap/SAPBusinessOne");
        parameters.addDefaultValue(Parameter.ServicePort,
                                   "40000");
        parameters.addDefaultValue(Parameter.SldSecurityCertificateAction,
                                   "self");
        parameters.addDefaultValue(Parameter.DatabaseBackupOption,
                                   "default");
        // InstallationPropertiesFile receives a fixed value rather than a default, and it is not
        // in the modifiable list.
        parameters.setValue(Parameter.InstallationPropertiesFile,
                            ".installer.properties");

        // Beyond the connection, landscape and site user parameters, this list includes
        // HanaShouldRestart, DatabaseBackupOption, DatabaseBackupLocation and
        // SelectedFeaturesWithDatabasesToRemove.
        parameters.enableModification(Parameter.InstallationFolder,
                                      Parameter.InstallationFolderCorrectPermissions,
                                      Parameter.ServicePort,
                                      Parameter.LocalNetworkAddress,
                                      Parameter.LandscapeServerAddress,
                                      Parameter.LandscapeServerPort,
                                      Parameter.LandscapeServerProtocol,
                                      Parameter.LandscapeServerType,
                                      Parameter.SiteUserID,
                                      Parameter.SiteUserPassword,
                                      Parameter.SldDatabaseName,
                                      Parameter.HanaDatabaseServer,
                                      Parameter.HanaDatabaseServerPort,
                                      Parameter.HanaDatabaseUserID,
                                      Parameter.HanaDatabasePassword,
                                      Parameter.HanaShouldRestart,
                                      Parameter.MssqlDatabaseServer,
                                      Parameter.MssqlDatabaseUserID,
                                      Parameter.MssqlDatabasePassword,
                                      Parameter.MssqlDatabaseTrustedConnection,
                                      Parameter.DatabaseBackupOption,
                                      Parameter.DatabaseBackupLocation,
                                      Parameter.B1ServerSharedFolderOverwrite,
                                      Parameter.B1SetAutostartForSamba,                                      
                                      Parameter.B1TechUserPassword,
                                      Parameter.SelectedFeatures,
                                      Parameter.SelectedFeaturesWithDatabasesToRemove);
    }

    /**
     * Registers this {@link Configuration} steps
     * @param navigator the {@link WizardNavigator}
     */
    @Override
    public final void registerSteps(WizardNavigator navigator)
    {
        // The steps are added in this sequence: preparation, setup type, HANA client detection,
        // database server, detection, upgrade selection, site user, backup, review, and the
        // databases config file step.
        navigator.add(new InitialPreparationWebStep(wizard));
        navigator.add(new SetupTypeWebStep(wizard),              NavigableStep.Attribute.INTERACTIVE);
        navigator.add(new HanaClientDetectionStep(wizard));
        // Only the server and site user steps are marked OPTIONAL. Preparation, HANA client
        // detection, detection and the config file step carry no attribute.
        navigator.add(new DatabaseServerWebStep(wizard),         NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
        navigator.add(new DatabaseDetectionWebStep(wizard));
        navigator.add(new DatabaseUpgradeSelectionWebStep(wizard), NavigableStep.Attribute.INTERACTIVE);
        navigator.add(new SiteUserWebStep(wizard),               NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
        // The backup step comes after database selection and the site user step and before review,
        // and it is marked INTERACTIVE.
        navigator.add(new DatabaseBackupWebStep(wizard),         NavigableStep.Attribute.INTERACTIVE);
        navigator.add(new ReviewStep(wizard),                    NavigableStep.Attribute.INTERACTIVE);
        navigator.add(new DatabasesConfigFileStep(wizard, landscapeExecution));
    }

    /** The database upgrade status values **/
    public enum DatabaseStatus
    {
        /**
         * Each constant carries a selectable flag; only READY and EXISTING_CONNECTIONS pass true.
         */
        UNKNOWN             (false),
        READY               (true),
        NEWEST              (false),
        UNSUPPORTED_VERSION (false),
        UNSUPPORTED_LOCALE  (false),
        EXISTING_CONNECTIONS(true);

        private final boolean selectable;

        private DatabaseStatus(boolean value)
        {
            selectable = value;
        }

        /**
         * Gets a value indicating if the <code>DatabaseStatus</code> can be selected for upgrade
         * @return <code>true</code> if the <code>DatabaseStatus</code> is selectable. Otherwise <code>false</code>
         */
        public boolean isSelectable()
        {
            // Returns the flag fixed per constant at declaration, so UNKNOWN, NEWEST and both
            // UNSUPPORTED values report false.
            return selectable;
        }

        /**
         * Converts a string value into a <code>DatabaseStatus</code> object
         * @param value the string to convert
         * @return The <code>DatabaseStatus</code> the string represents. Otherwise <code>UNKNOWN</code>
         */
        public static DatabaseStatus parse(String value)
        {
            // Compares the input to each constant's name, ignoring case, because toString is not
            // overridden here, and returns the first match. Null or unmatched input yields
            // UNKNOWN. For example, "existing_connections" gives EXISTING_CONNECTIONS, while
            // "existing connections" with a space gives UNKNOWN.
            return Arrays.stream(DatabaseStatus.values())
                         .filter(x -> x.toString().equalsIgnoreCase(value)).findFirst().orElse(UNKNOWN);
        }
    }

    /** The landscape execution handed to the databases config file step **/
    private final ILandscapeExecution landscapeExecution;
}
