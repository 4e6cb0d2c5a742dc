/*
 * Represents a database schema as a node in a tree of databases. It holds a schema name per SQL
 * grammar, its current and available versions, and a selection state. Selection lives on leaves:
 * setting it on a parent pushes the value down to each child, and every leaf change recomputes
 * each ancestor from its children. updateCurrentVersion runs the configured version query against
 * a server and stores the parsed result. It keeps the previous version when the schema is absent
 * or nothing parses.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.QueryResult;
import com.sap.businessone.installer.machine.access.database.SqlCommand;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.Translation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Database extends Node<Database> {

    private final String key;
    private final String schemaName;
    /**
     * Schema identifier per SQL grammar; the constructor seeds HANA and MSSQL with the key, and
     * setSchema overrides one grammar at a time.
     */
    private final Map<SqlGrammar, String> schema;

    private SqlCommand versionQuery;
    private Pattern versionPattern;

    private Version versionAvailable;
    private Version versionCurrent;

    private Selection selection;

    public Database(String dbKey, String dbName) {
        this.key = dbKey;
        this.schemaName = dbName;
        this.schema = new HashMap<>();
        this.schema.put(SqlGrammar.HANA, dbKey);
        this.schema.put(SqlGrammar.MSSQL, dbKey);
        this.versionAvailable = new Version();
        this.versionCurrent = new Version();
        this.selection = Selection.NONE;
        this.versionQuery = SqlCommand.create(this);
        // The default pattern picks out runs of digits from the query result; setVersionQuery
        // replaces both the query and the pattern.
        this.versionPattern = Pattern.compile("\\d+");
    }

    /**
     * Reads the schema key and the display name from the translation entries translationKey +
     * ".key" and translationKey + ".name".
     */
    public static Database createLocalized(String translationKey) {
        String schema = Translation.getString(translationKey + ".key");
        String name = Translation.getString(translationKey + ".name");
        return new Database(schema, name);
    }

    public String getKey() {
        return key;
    }

    public void setSchema(SqlGrammar grammar, String value) {
        this.schema.put(grammar, value);
    }

    public String getSchema(SqlGrammar grammar) {
        // Returns null for a grammar that was never put in the map.
        return this.schema.get(grammar);
    }

    @Deprecated
    public String getSchema() {
        return this.getSchema(SqlGrammar.HANA);
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public void setCurrentVersion(Version value) {
        this.versionCurrent = Objects.requireNonNull(value);
    }

    public void setAvailableVersion(Version value) {
        this.versionAvailable = Objects.requireNonNull(value);
    }

    public Version getCurrentVersion() {
        return this.versionCurrent;
    }

    public Version getAvailableVersion() {
        return this.versionAvailable;
    }

    /**
     * Sets query for retrieving the database version.
     * Doesn't throw exceptions.
     *
     * @param query   query returning the version
     * @param pattern pattern used to parse the version
     */
    public void setVersionQuery(SqlCommand query, Pattern pattern) {
        this.versionQuery = query;
        this.versionPattern = pattern;
    }

    /**
     * Determines current version of this database and populates the versionCurrent field
     * with parsed result.
     */
    public void updateCurrentVersion(DatabaseAccess dbServer) {
        SqlGrammar grammar = dbServer.getGrammar();
        String schemaId = this.getSchema(grammar);
        // A schema missing on the server leaves versionCurrent unchanged, so it keeps the
        // constructor's empty Version or an earlier result.
        if (!dbServer.containsSchema(schemaId)) {
            return;
        }
        // A schema that exists but has no query variant for this grammar is treated as an error
        // rather than skipped.
        if (!versionQuery.contains(grammar)) {
            throw new IllegalStateException(grammar + " version query for " + this.schema + " not set.");
        }
        ReturnValue result = dbServer.executeQuery(versionQuery);
        // Only the first result row's value is used, and an empty result becomes the empty string.
        // If Version.parse yields nothing, the current version stays as it was.
        String strVersion = QueryResult.parse(result)
                .stream()
                .findFirst()
                .map(QueryResult::getValue)
                .orElse("");
        Version.parse(strVersion, this.versionPattern)
                .ifPresent(this::setCurrentVersion);
    }

    public Database getByKey(String dbKey) {
        return this.find(dtb -> dtb.getKey().equals(dbKey)).orElse(null);
    }

    public void setSelection(Selection value) {
        // A node with children never stores its own value here; its selection is derived from its
        // children when a leaf below it changes. A node with no children acts as a leaf.
        if (this.hasChildren()) {
            for (Database child : this.children()) {
                child.setSelection(value);
            }
        } else {
            this.selection = value;
            // After a leaf changes, each ancestor is recomputed in turn, up to the root.
            this.setSelectionOfParents();
        }
    }

    public void setSelection(boolean value) {
        this.setSelection(value ? Selection.FULL : Selection.NONE);
    }

    public boolean isSelected() {
        // PARTIAL counts as not selected, so a group with only some children selected reports
        // false.
        return this.selection == Selection.FULL;
    }

    private void setSelectionOfParents() {
        if (this.parent() == null) return;
        this.parent().selection = determineSelection(this.parent().children());
        this.parent().setSelectionOfParents();
    }

    public Selection getSelection() {
        return this.selection;
    }

    /**
     * Example: children FULL and FULL give FULL, while FULL and NONE give PARTIAL. An empty list
     * gives NONE.
     */
    private static Selection determineSelection(List<Database> databases) {
        if (databases == null) {
            throw new IllegalArgumentException("List of databases cannot be null!");
        } else {
            Set<Selection> selections = databases.stream()
                                                 .map(Database::getSelection)
                                                 .collect(Collectors.toSet());
            switch (selections.size()) {
                case 0:
                    return Selection.NONE;
                case 1:
                    return selections.iterator().next();
                default:
                    return Selection.PARTIAL;
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Database [%s]", this.schema);
    }

}
