/*
 * Prepares an upgrade selection for existing databases. onInitialize opens one database connection
 * from the wizard parameters and reads the locale codes that the common database supports. It
 * stamps the first of those codes on the common database. It then gives every feature database a
 * status: NEWEST, UNSUPPORTED_VERSION, UNSUPPORTED_LOCALE, EXISTING_CONNECTIONS or READY. The
 * locale set is instance state that must be filled before the statuses are computed. onProcessData
 * stores into SelectedFeatures the keys of non-SYSTEM features whose purpose is not NOTHING.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.configurations.web.WebDatabaseUpgradeConfiguration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.QueryResult;
import com.sap.businessone.installer.machine.access.database.SqlCommand;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.DatabaseUpgradeSelectionWebPanel;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class DatabaseUpgradeSelectionWebStep extends DefaultInstallWizardStep {

    /**
     * Lists every process with a host name, program name or host process, along with the database
     * it uses. Counting per database happens in getActiveConnections, not in SQL.
     */
    private static final String QUERY_CONNECTIONS_MSSQL = "SELECT DB_NAME(dbid) as name, hostname, program_name, hostprocess " +
            "FROM master.dbo.sysprocesses " +
            "WHERE (hostname <> '' OR program_name <> '' OR hostprocess <> '')";

    /**
     * Lists running or idle client connections that differ from the current connection in host or
     * process id, so the session that runs this query is not counted. The schema comes back in the
     * "name" column.
     */
    private static final String QUERY_CONNECTIONS_HANA = "SELECT DISTINCT client_pid, client_ip, current_schema_name as \"name\" "
            +
            "FROM m_connections T0 " +
            "WHERE client_pid > 0  AND connection_status IN ('RUNNING', 'IDLE')  AND EXISTS ( " +
            "    SELECT 1 " +
            "    FROM m_connections T1 " +
            "    WHERE T1.connection_id = CURRENT_CONNECTION " +
            "      AND ( (T1.client_host <> T0.client_host) OR (T1.client_pid <> T0.client_pid) ))";

    /**
     * Locale codes read from the common database's SLSD table. The set is cleared and refilled on
     * every onInitialize and is read by isLocaleSupported.
     */
    private final Set<String> supportedLocales = new HashSet<>();

    public DatabaseUpgradeSelectionWebStep(final InstallWizard wizard) {
        super(wizard, "installer-step-database-web-selection-upgrade");
        setCollector(InstallWizard.WizardMode.WEB, () -> new DatabaseUpgradeSelectionWebPanel(wizard));

        addValidator(ParameterValidator.expectingAnyValue(Parameter.SelectedFeatures, Translation.of("FeatureSelection.check.selection.empty")));
    }

    @Override
    protected void onInitialize() {
        // One connection serves both the locale query and every per-database connection count.
        final DatabaseAccess dbAccess = getDatabaseAccess();
        // Clearing first keeps codes from an earlier initialization from counting as supported.
        this.supportedLocales.clear();
        this.supportedLocales.addAll(findSupportedLocale(wizard.configuration(), dbAccess));

        // This must run before the status loop. It gives the common database its locale, so that
        // database's locale check passes whenever any code was read. The set is a HashSet, so with
        // several codes the chosen one is not fixed. With no codes the locale is an empty string,
        // and the status can then become UNSUPPORTED_LOCALE.
        wizard
                .configuration()
                .features()
                .find(FeatureKey.SERVER_COMMON_DB)
                .map(Feature::getDatabase)
                .map(Optional::get)
                .ifPresent(db -> db.setProperty("property-database-locale", this.supportedLocales.stream().findFirst().orElse("")));
        // Only features that pass hasDatabase reach Optional::get.
        wizard
                .configuration()
                .features()
                .stream()
                .filter(Feature::hasDatabase)
                .map(Feature::getDatabase)
                .map(Optional::get)
                .forEach(db -> db.setProperty("property-database-status", determineStatus(dbAccess, db)));
    }

    @Override
    protected void onProcessData() {
        final List<String> keysOfFeaturesCurrentlySelected = wizard
                .configuration()
                .features()
                .stream()
                .filter(f -> !f.hasPurpose(Purpose.NOTHING))
                .filter(f -> !f.hasType(Feature.FeatureType.SYSTEM))
                .map(Feature::getKey)
                .collect(Collectors.toList());
        wizard.configuration().parameters().setValue(Parameter.SelectedFeatures, keysOfFeaturesCurrentlySelected);
    }

    private DatabaseAccess getDatabaseAccess() {
        final ParameterAccess params = wizard.configuration().parameters();
        // HANA is used when its server parameter has a value; otherwise the MSSQL parameters are
        // used. The HANA location is server:port, for example dbhost:30015.
        final DatabaseConnection connection = params.hasValue(Parameter.HanaDatabaseServer)
                ? DatabaseConnection.setLocation(params.toString("%s:%s", Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort))
                        .setCredentials(params.getValue(Parameter.HanaDatabaseUserID), params.getValue(Parameter.HanaDatabasePassword))
                        .create()
                : DatabaseConnection.setLocation(params.getValue(Parameter.MssqlDatabaseServer)).setCredentials(
                        params.getValue(Parameter.MssqlDatabaseUserID), params.getValue(Parameter.MssqlDatabasePassword))
                        .create();
        return wizard.getMachine().connect(connection);
    }

    /**
     * The first matching check decides. The connection query therefore runs only for databases
     * that are older than the available version, on a supported version and with a supported
     * locale.
     */
    private WebDatabaseUpgradeConfiguration.DatabaseStatus determineStatus(final DatabaseAccess dbAccess, final Database database) {
        if (database.getCurrentVersion().isGreaterThanOrEqualTo(database.getAvailableVersion())) {
            return WebDatabaseUpgradeConfiguration.DatabaseStatus.NEWEST;
        }
        if (!isVersionSupported(database.getCurrentVersion())) {
            return WebDatabaseUpgradeConfiguration.DatabaseStatus.UNSUPPORTED_VERSION;
        }
        if (!isLocaleSupported(database)) {
            return WebDatabaseUpgradeConfiguration.DatabaseStatus.UNSUPPORTED_LOCALE;
        }
        if (getActiveConnections(dbAccess, database) > 0) {
            return WebDatabaseUpgradeConfiguration.DatabaseStatus.EXISTING_CONNECTIONS;
        }
        return WebDatabaseUpgradeConfiguration.DatabaseStatus.READY;
    }

    /**
     * For example, 9.10.5 is supported, while 9.20.190 and 9.25.0 are not: they are above 9.20.180
     * and below 9.30. 8.70.0 is below 8.80 and not supported.
     */
    private static boolean isVersionSupported(final Version version) {
        // 9.30 and higher: supported
        if (version.isGreaterThanOrEqualTo(new Version(9, 30, 0))) {
            return true;
        }
        // lower than 8.80: unsupported
        if (version.isLowerThan(new Version(8, 80, 0))) {
            return false;
        }
        // from 8.80 up to and including 9.20.180: supported
        return version.isLowerThanOrEqualTo(new Version(9, 20, 180));
    }

    /**
     * Returns an empty set when no common-database feature exists. Otherwise it returns the Code
     * column of SLSD from the common database, with the SqlCommand built from that database.
     * Duplicates collapse in the set.
     */
    static Set<String> findSupportedLocale(final Configuration config, final DatabaseAccess dbAccess) {
        final Optional<Database> commonDb = config.features()
                .find(FeatureKey.SERVER_COMMON_DB)
                .map(Feature::getDatabase)
                .map(Optional::get);
        if (!commonDb.isPresent()) {
            return Collections.emptySet();
        }

        final SqlCommand query = SqlCommand.create(commonDb.get())
                .set(SqlGrammar.MSSQL, "SELECT Code FROM [${SCHEMA}].[dbo].[SLSD]")
                .set(SqlGrammar.HANA, "SELECT \"Code\" FROM ${SCHEMA}.SLSD");
        final ReturnValue result = dbAccess.executeQuery(query);
        return QueryResult.parse(result).stream().map(QueryResult::getValue).collect(Collectors.toSet());
    }

    private boolean isLocaleSupported(final Database database) {
        final String locale = database.getProperty("property-database-locale");
        return this.supportedLocales.contains(locale);
    }

    /**
     * Runs the server-wide connection query and then counts the rows that have a name column and a
     * value matching this database's schema under the connection's grammar. Each HANA row is a
     * distinct pid, ip and schema triple, and each MSSQL row is one process.
     */
    private long getActiveConnections(final DatabaseAccess dbAccess, final Database database) {
        final String schema = database.getSchema(dbAccess.getGrammar());
        final SqlCommand query = SqlCommand.create(database)
                .set(SqlGrammar.MSSQL, QUERY_CONNECTIONS_MSSQL)
                .set(SqlGrammar.HANA, QUERY_CONNECTIONS_HANA);
        final ReturnValue value = dbAccess.executeQuery(query);
        return QueryResult.parse(value).stream()
                .filter(qr -> qr.hasColumn("name")) // only rows carrying the database name
                .filter(qr -> qr.hasValue(schema))
                .count();
    }
}
