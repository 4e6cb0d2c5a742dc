/*
 * Recovers the settings of an existing System Landscape Directory so that an installation or
 * component detection can reuse them. onInitialize resets two corruption flags and deselects the
 * feature tree root. Using the installed SLD version recorded on its feature, it then reads the
 * SLD datasource file and the Tomcat server file below the installation folder into parameters.
 * onProcessData connects to the SLD database when a server is known and reads the site user. These
 * methods only set the flags, and PreviousInstallationValidator fails when either flag is set, so
 * its verdict reflects what they found before it runs.
 */
package com.sap.businessone.installer.wizard.step.windows;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.QueryResult;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.ParseXML;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

public final class LegacySettingsDetectionStep extends DefaultInstallWizardStep {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(LegacySettingsDetectionStep.class);

    private static final String CONFIG_SLD_910 = "System Landscape Directory\\tomcat\\conf\\server.xml";
    private static final String CONFIG_SLD_920 = "Common\\tomcat\\conf\\Catalina\\localhost\\sld.xml";
    
    private static final String CONFIG_TOMCAT_910 = "System Landscape Directory\\tomcat\\conf\\server.xml";
    private static final String CONFIG_TOMCAT_920 = "/Common/tomcat/conf/server.xml";
    
    /**
     * Set when a previous SLD or Tomcat configuration was expected but could not be read. Both
     * flags are shared with the non-static inner validator.
     */
    private boolean corruptedConfigurationOfSLD;
    private boolean corruptedConfigurationOfTomcat;

    public LegacySettingsDetectionStep(final InstallWizard wizard) {
        super(wizard, "installer-step-detection-of-settings");
        setRequirement(WizardRequirement.allowing(
                InstallWizard.WizardPurpose.INSTALLATION,
                InstallWizard.WizardPurpose.COMPONENT_DETECTION));
        addValidator(new PreviousInstallationValidator());
    }

    @Override
    protected void onInitialize() {

        corruptedConfigurationOfSLD = false;
        corruptedConfigurationOfTomcat = false;
        
        wizard.configuration().features().getRoot().setSelection(false);

        Optional<Feature> featureSld = wizard.configuration().features().find(FeatureKey.SLD);
        Optional<FeatureVersion> versionSld = featureSld.map(Feature::getVersionInstalled);

        // Case 1: SLD Feature was found, but the version was not determined - should be aborted
        if (featureSld.isPresent() && !versionSld.isPresent()) {
            corruptedConfigurationOfSLD = true;
            corruptedConfigurationOfTomcat = true;
        }

        versionSld.ifPresent(version -> {

            // Versions below 9.20 PL00 keep both settings in the SLD folder's server.xml; later
            // versions use sld.xml for the datasource and the common Tomcat server.xml for the
            // connector.
            boolean before920 = version.compareTo(FeatureVersion.V920_PL00) < 0;
            // Each path is InstallationFolder and the relative file joined with a backslash
            // through the format string.
            String configFileSld = wizard.configuration().parameters().toString("%s\\%s", Parameter.InstallationFolder, before920 ? CONFIG_SLD_910 : CONFIG_SLD_920);
            String configFileTomcat = wizard.configuration().parameters().toString("%s\\%s", Parameter.InstallationFolder, before920 ? CONFIG_TOMCAT_910 : CONFIG_TOMCAT_920);

            readLandscapeConfiguration(configFileSld);
            readTomcatConfiguration(configFileTomcat);
        });

    }

    @Override
    protected void onProcessData() {

        ParameterAccess parameters = wizard.configuration().parameters();

        // Without a server, whether from the datasource file or elsewhere, the database is not
        // queried and the site user is not read.
        if (parameters.hasValue(Parameter.MssqlDatabaseServer)) {

            // The connection gets the user name and password as well as the trusted-connection
            // flag that were read into parameters earlier.
            DatabaseConnection sldDatabase = DatabaseConnection
                    .setLocation(parameters.getValue(Parameter.MssqlDatabaseServer), parameters.getValue(Parameter.SldDatabaseName))
                    .setCredentials(parameters.getValue(Parameter.MssqlDatabaseUserID), parameters.getValue(Parameter.MssqlDatabasePassword))
                    .setCredentials(parameters.asBoolean(Parameter.MssqlDatabaseTrustedConnection))
                    .create();

            readLandscapeDatabase(wizard.getMachine().connect(sldDatabase));
        }
    }

    private void readLandscapeConfiguration(final String configFile) {

        ParameterAccess parameters = wizard.configuration().parameters();

        try {

            // The url attribute of the Resource element holds the JDBC URL; trimming a null result
            // throws the NullPointerException handled below.
            String url = ParseXML.parseXmlFile(wizard, configFile, "Resource", "url").trim();

            String regexUrl = "^jdbc:sqlserver://(\\S+);\\s*DatabaseName\\=([\\S\\.]+)$";

            parameters.setValue(Parameter.MssqlDatabaseServer, url.replaceAll(regexUrl, "$1").trim());
            parameters.setValue(Parameter.SldDatabaseName, url.replaceAll(regexUrl, "$2").trim());

            // Integrated security anywhere in the URL means a trusted connection, and no stored
            // credentials are read.
            if (url.matches(".*integratedSecurity=true.*")) {
                parameters.setValue(Parameter.MssqlDatabaseTrustedConnection, true);
            } else {

                parameters.setValue(Parameter.MssqlDatabaseTrustedConnection, false);

                String user = ParseXML.parseXmlFile(wizard, configFile, "Resource", "username").trim();
                String passwd = ParseXML.parseXmlFile(wizard, configFile, "Resource", "password").trim();

                // User name and password pass through the machine's decrypt tool before they are
                // stored as parameters.
                parameters.setValue(Parameter.MssqlDatabaseUserID, getMachine().accessTools().decrypt(user));
                parameters.setValue(Parameter.MssqlDatabasePassword, getMachine().accessTools().decrypt(passwd));
            }

        } catch (NullPointerException ex) {

            // A missing or incomplete file counts as an error only when the SLD feature is
            // upgradeable; in that case the SLD flag makes the validator fail.
            LOGGER.log(wizard, Level.INFO, configFile + " doesn't exist!");

            Optional<Feature> sld = wizard.configuration().features().find(FeatureKey.SLD);
            if (sld.map(Feature::isUpgradeable).orElse(false)) {
                corruptedConfigurationOfSLD = true;
            }

        }
    }

    private void readLandscapeDatabase(final DatabaseAccess dbAccess) {

        ParameterAccess parameters = wizard.configuration().parameters();

        ReturnValue resultUser = dbAccess.executeQuery("SELECT Username FROM NamedUserBindings");

        // Exit code 4060 ends the lookup without changing any parameter or flag.
        if (resultUser.hasCode(4060)) {
            return;
        }

        List<QueryResult> resultList = QueryResult.parse(resultUser);

        // An empty user binding result marks the SLD configuration as corrupted; otherwise the
        // first row supplies the site user.
        if (resultList.isEmpty()) {
            corruptedConfigurationOfSLD = true;
            return;
        }

        parameters.setValue(Parameter.SiteUserID, resultList.get(0).getValue());
    }

    private void readTomcatConfiguration(final String configFile) {

        ParameterAccess parameters = wizard.configuration().parameters();

        try {
            // Port, keystore file and keystore password all come from the Connector element and
            // are read before anything is stored, so a null for any of them reaches the catch
            // below with no parameter set.
            String servicePort = ParseXML.parseXmlFile(wizard, configFile, "Connector", "port").trim();
            String certFile = ParseXML.parseXmlFile(wizard, configFile, "Connector", "keystoreFile").trim();
            String certPasswd = ParseXML.parseXmlFile(wizard, configFile, "Connector", "keystorePass").trim();

            parameters.setValue(Parameter.ServicePort, servicePort);
            parameters.setValue(Parameter.SldSecurityCertificateFile, certFile);
            // Only the keystore password is decrypted; the port and file are stored as read.
            parameters.setValue(Parameter.SldSecurityCertificatePassword, getMachine().accessTools().decrypt(certPasswd));

        } catch (NullPointerException ex) {

            LOGGER.log(wizard, Level.INFO, configFile + " doesn't exist!");

            Optional<Feature> sld = wizard.configuration().features().find(FeatureKey.SLD);
            // Sets only the Tomcat flag, so the validator reports Tomcat separately from the SLD
            // datasource.
            if (sld.map(Feature::isUpgradeable).orElse(false)) {
                corruptedConfigurationOfTomcat = true;
            }
        }
    }

    final class PreviousInstallationValidator extends DefaultValidator {

        @Override
        protected void onValidate(final WizardContext context) throws ValidationException {

            // The SLD check comes first, so when both flags are set only the SLD message is shown.
            if (corruptedConfigurationOfSLD) {
                throw new ValidationException(Translation.of("validation.installation.previous.corrupted.sld"));
            }
            
            if (corruptedConfigurationOfTomcat) {
                throw new ValidationException(Translation.of("validation.installation.previous.corrupted.tomcat"));
            }
        }
    }
}
