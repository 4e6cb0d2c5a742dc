/*
 * Builds the wizard configuration that deploys the SBO-COMMON database and one demo database per
 * localization code. The constructor fills the inherited feature tree first and the parameter
 * store second. setFeatures attaches a Database to each database feature, with per-grammar schema
 * names and a version query. setParameters records valid values, defaults and modifiable
 * parameters. registerSteps later gives the navigator a fixed sequence of web steps, the last of
 * which receives the landscape execution kept from construction.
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
import com.sap.businessone.installer.wizard.step.database.DatabaseDetectionWebStep;
import com.sap.businessone.installer.wizard.step.database.DatabaseServerWebStep;
import com.sap.businessone.installer.wizard.step.generic.DatabaseSelectionWebStep;
import com.sap.businessone.installer.wizard.step.generic.DatabasesConfigFileStep;
import com.sap.businessone.installer.wizard.step.generic.InitialPreparationWebStep;
import com.sap.businessone.installer.wizard.step.install.ReviewStep;
import com.sap.businessone.installer.wizard.step.landscape.SiteUserWebStep;
import com.sap.businessone.installer.wizard.step.shared.HanaClientDetectionStep;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Web database deploy {@link Configuration}
 */
public class WebDatabaseDeployConfiguration extends Configuration
{
    /** List of available SBO-DEMO database localizations **/
    public static final String[] DEMODB_LOCALIZATIONS = {          "AR", "AT", "AU", "BE", "BR", "CA", "CH", "CL",
                                "CN", "CR", "CY", "CZ", "DE", "DK", "ES", "FI", "FR", "GB", "GT", "HU", "IL",
                                "IN", "IT", "JP", "KR", "MX", "NL", "NO", "PA", "PL", "PT", "RU", "SE", "SG",
                                "SK", "TR", "US", "ZA" };

    /****************/
    /* Construction */
    /****************/
    /**
     * Constructs a newly allocated <code>WebDatabaseDeployConfiguration</code> object.
     */
    public WebDatabaseDeployConfiguration(InstallWizard wizard, ILandscapeExecution execution)
    {
        // Java runs the superclass constructor first, and setFeatures and setParameters below rely
        // on the wizard reference and on features() and parameters() from the superclass.
        super(wizard);
        // The field is final, so it must be assigned here; registerSteps passes it to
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
        return "web.database.deploy";
    }

    /**
     * Equips the {@link Feature}s
     *
     * @param root The root {@link Feature}
     */
    private void setFeatures(Feature root)
    {
        // The root gets two children: the common database feature, and a SERVER_DEMO_DB group
        // holding the 38 demo features that createDemos builds.
        root.add(new DBFeature(wizard, FeatureKey.SERVER_COMMON_DB),
                 new FeatureGroup(wizard, FeatureKey.SERVER_DEMO_DB).add(createDemos()));

        // The common feature is looked up by key after it has been added, so this block runs only
        // if find locates it; only this feature gets allowPurpose here, and the demo features do
        // not.
        features().find(FeatureKey.SERVER_COMMON_DB).ifPresent(feature -> {
            feature.allowPurpose(Purpose.values());

            // Both names are SBO-COMMON, while the schema differs per grammar: SBOCOMMON on HANA,
            // and SBO-COMMON on MSSQL, where the MSSQL query brackets the name.
            Database database = new Database("SBO-COMMON", "SBO-COMMON");
            database.setSchema(SqlGrammar.HANA, "SBOCOMMON");
            database.setSchema(SqlGrammar.MSSQL, "SBO-COMMON");

            // One query per grammar reads the Version column of table SINF. HANA quotes the
            // column, MSSQL goes through the dbo owner, and both use the ${SCHEMA} placeholder
            // instead of a fixed schema.
            SqlCommand query = SqlCommand.create(database)
                                   .set(SqlGrammar.HANA, "SELECT \"Version\" FROM ${SCHEMA}.SINF")
                                   .set(SqlGrammar.MSSQL, "SELECT Version FROM [${SCHEMA}].dbo.SINF");
            // The pattern splits a run of digits so that the last three digits form group three,
            // the two before them form group two, and the rest form group one; for 1000190 the
            // groups are 10, 00 and 190.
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
        // Flags take the strings "true" and "false". B1SetAutostartForSamba also admits "none",
        // and WindowsDomainAction takes "skip" or "use".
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
        // The default set for DatabaseBackupOption further down, "default", is one of the three
        // values allowed here.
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
        // InstallationPropertiesFile is set outright rather than given a default, and it is not in
        // the modifiable list below.
        parameters.setValue(Parameter.InstallationPropertiesFile,
                            ".installer.properties");
        
        // The parameters listed here are marked modifiable. DatabaseBackupOption has valid values
        // and a default above but is not in this list.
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
                                      Parameter.MssqlDatabaseServer,
                                      Parameter.MssqlDatabaseUserID,
                                      Parameter.MssqlDatabasePassword,
                                      Parameter.MssqlDatabaseTrustedConnection,                                    
                                      Parameter.B1ServerSharedFolderOverwrite,
                                      Parameter.B1SetAutostartForSamba,
                                      Parameter.B1TechUserPassword,
                                      Parameter.SelectedFeatures);
    }

    /**
     * Creates a demo database feature for the specified country code
     * @param localization The country code
     * @return A new <code>Feature</code> entry
     */
    private Feature createDemo(String localization)
    {
        // The key and the schema are both derived from the code: for "DE" the key is
        // SERVER_DEMO_DB's key followed by "_DE", and the schema is SBODEMODE.
        String key    = String.format("%s_%s", FeatureKey.SERVER_DEMO_DB.getKey(), localization);
        String schema = String.format("SBODEMO%s", localization);
        DBFeature feature = new DBFeature(wizard, key, Feature.FeatureType.DEFAULT);

        // The schema name serves as both names, and no per-grammar schema is set, unlike for
        // SBO-COMMON.
        Database database = new Database(schema, schema);
        // Demo versions are read from table CINF rather than SINF, and they are split by the same
        // version pattern.
        SqlCommand query = SqlCommand.create(database)
                           .set(SqlGrammar.HANA, "SELECT \"Version\" FROM ${SCHEMA}.CINF")
                           .set(SqlGrammar.MSSQL, "SELECT Version FROM [${SCHEMA}].dbo.CINF");
        database.setVersionQuery(query, Pattern.compile("(\\d+)(\\d{2})(\\d{3})"));
        feature.setDatabase(database);

        return feature;
    }

    /**
     * Creates the demo database list
     * @return The new <code>com.sap.businessone.installer.configuration.components.component.Feature</code> list
     */
    private List<Feature> createDemos()
    {
        // Maps DEMODB_LOCALIZATIONS in array order to one feature per code, so adding a code to
        // the array adds one demo feature to the group.
        return Arrays.stream(DEMODB_LOCALIZATIONS).map(this::createDemo).collect(Collectors.toList());
    }

    /**
     * Registers this {@link Configuration} steps
     * @param navigator the {@link WizardNavigator}
     */
    @Override
    public final void registerSteps(WizardNavigator navigator)
    {
        // The steps are added in this sequence: preparation, HANA client detection, database
        // server, detection, selection, site user, review, and the databases config file step.
        navigator.add(new InitialPreparationWebStep(wizard));
        navigator.add(new HanaClientDetectionStep(wizard));
        // The server and site user steps carry both INTERACTIVE and OPTIONAL, selection and review
        // carry INTERACTIVE only, and the other steps carry no attribute.
        navigator.add(new DatabaseServerWebStep(wizard),    NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
        navigator.add(new DatabaseDetectionWebStep(wizard));
        navigator.add(new DatabaseSelectionWebStep(wizard), NavigableStep.Attribute.INTERACTIVE);
        navigator.add(new SiteUserWebStep(wizard),          NavigableStep.Attribute.INTERACTIVE, NavigableStep.Attribute.OPTIONAL);
        navigator.add(new ReviewStep(wizard),               NavigableStep.Attribute.INTERACTIVE);
        navigator.add(new DatabasesConfigFileStep(wizard, landscapeExecution));
    }

    /** The landscape execution handed to the databases config file step **/
    private final ILandscapeExecution landscapeExecution;
}
