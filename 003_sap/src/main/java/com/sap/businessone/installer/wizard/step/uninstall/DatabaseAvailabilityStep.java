/*
 * Connects to HANA with the server, port, user and password parameters. Every SLD-type feature
 * database is given the upper-cased SldDatabaseName as its HANA schema. Every feature database
 * with no recorded current version then reads its version through that connection. The step runs
 * only when the server and port parameters both have a value.
 */
package com.sap.businessone.installer.wizard.step.uninstall;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

import java.util.Optional;

public final class DatabaseAvailabilityStep extends DefaultInstallWizardStep {

    public DatabaseAvailabilityStep(InstallWizard wizard) {
        super(wizard, "installer-step-database-availability");
        setRequirement(Requirements.all(
                ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServer),
                ParameterRequirement.allowingAnyValue(Parameter.HanaDatabaseServerPort)));
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = wizard.configuration().parameters();

        final DatabaseConnection dataSource = DatabaseConnection
                .setLocation(parameters.toString("%s:%s", Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort))
                .setCredentials(parameters.getValue(Parameter.HanaDatabaseUserID), parameters.getValue(Parameter.HanaDatabasePassword))
                .create();

        final DatabaseAccess dataAccess = getMachine().connect(dataSource);

        // This runs before updateDatabases, so SLD databases already carry the configured schema
        // when their version is read.
        updateSchemaNameOfSldDatabase();
        updateDatabases(dataAccess);
    }

    void updateSchemaNameOfSldDatabase() {
        final ParameterAccess parameters = wizard.configuration().parameters();
        // The hasDatabase filter runs before Optional::get, so get never meets an empty Optional.
        // A name of sld becomes the schema SLD.
        wizard.configuration().features()
                .find(FeatureKey.SLD, FeatureKey.BOD_SLD)
                .stream()
                .filter(Feature::hasDatabase)
                .map(Feature::getDatabase)
                .map(Optional::get)
                .forEach(dtb -> dtb.setSchema(SqlGrammar.HANA,
                        parameters.getValue(Parameter.SldDatabaseName).toUpperCase()));
    }

    /**
     * Only databases whose current version string is empty are updated; those with a known version
     * cause no query.
     */
    void updateDatabases(DatabaseAccess access) {

        wizard.configuration().features().stream()
                .filter(Feature::hasDatabase)
                .map(Feature::getDatabase)
                .map(Optional::get)
                .filter(dtb -> dtb.getCurrentVersion().isEmpty())
                .forEach(dtb -> dtb.updateCurrentVersion(access));
    }
}
