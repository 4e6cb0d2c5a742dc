/*
 * Runs SQL against Microsoft SQL Server through the same SQLTool.jar process as the HANA access,
 * with query results cached per query text. It supports trusted logins, an optional database name
 * and a backslash-joined jar path. Reading the version and listing databases send real queries.
 * The landscape and user lookups return fixed empty values without contacting the server.
 */
package com.sap.businessone.installer.machine.access.database;

import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.Cache;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class MssqlDatabaseAccess implements DatabaseAccess {
	private static final Pattern	PATTERN_MSSQL_VERSION	= Pattern.compile(".* - (\\d+)[.](\\d+)[.](\\d+)[.](\\d+) .*");
	
	private static final long MSSQL_TIMEOUT = 120000L;
	
	private final ShellAccess shell;
	private final DatabaseConnection connection;
	private final Cache<String, ReturnValue> cache;
	
	/**
	 * The host is always required; the user and password are required only when the connection is
	 * not trusted. A null connection fails at requireNonNull before these checks run.
	 */
	public MssqlDatabaseAccess(ShellAccess shell, DatabaseConnection connection) {
		this.shell = Objects.requireNonNull(shell);
		this.connection = Objects.requireNonNull(connection);
		this.cache = new Cache<>(connection.getCachingTime());
		
		if (connection.getHost().isEmpty())
			throw new IllegalArgumentException("MSSQL server name was not provided!");

		if (!connection.isTrusted()) {
			if (connection.getUser().isEmpty())
				throw new IllegalArgumentException("MSSQL user ID was not provided!");
			
			if (connection.getPassword().isEmpty())
				throw new IllegalArgumentException("MSSQL user password was not provided!");
		}
	}

	@Override
	public SqlGrammar getGrammar() {
		return SqlGrammar.MSSQL;
	}
	
	private ShellCommand createCommand() {
		ShellCommand command = new ShellCommand(MSSQL_TIMEOUT)
				.addArgument(this.shell.getEnv("JAVA_BIN"))
				.addArgument("-jar", this.shell.getEnv("INSTALL_SCRIPT_TEMP_DIR") + "\\SQLTool.jar");
		command.addArgument("-serverType", "SQL");
		command.addArgument("-host", this.connection.getHost());
		// The argument is sent only for a non-empty name, so connections made with
		// setLocation(host) carry no -databaseName.
		if (!this.connection.getDatabase().isEmpty()) {
			command.addArgument("-databaseName", this.connection.getDatabase());
		}
		// Trusted logins pass only the -useTrusted switch. Otherwise the user and password go as
		// process variables that the tool is told to read by name.
		if (this.connection.isTrusted()) {
			command.addArgument("-useTrusted");
		} else {
			command.addArgument("-user-variable", "SQL_USER")
					.setVariable("SQL_USER", this.connection.getUser(), true)
					.addArgument("-passwd-variable", "SQL_PASSWORD")
					.setVariable("SQL_PASSWORD", this.connection.getPassword(), true);
		}
		return command;
	}
	
	@Override
	public ReturnValue executeStatement(String statement) {
		// Always run against the server; statements are not kept in the query cache.
		ShellCommand command = createCommand()
				.addArgument("-statement-variable", "SQL_STATEMENT")
				.setVariable("SQL_STATEMENT", statement);
		return this.shell.execute(command);
	}
	
	@Override
	public ReturnValue executeQuery(String query) {
		ShellCommand command = createCommand()
				.addArgument("-outputFormat", "xml")
				.addArgument("-query-variable", "SQL_QUERY")
				.setVariable("SQL_QUERY", query);
		// The cache is keyed by query text alone, so the same text on this instance is answered
		// from the cache while its entry is valid.
		return this.cache.getOrUpdate(query, () -> this.shell.execute(command));
	}
	
	@Override
	public Optional<Version> getVersion() {
		ReturnValue result = this.executeQuery("SELECT @@version");
		// The pattern is matched against the whole tool output rather than parsed cells. For text
		// like "... - 15.0.2000.5 (X64) ..." it captures 15, 0, 2000 and 5.
		return Version.parse(result.getOutput(), PATTERN_MSSQL_VERSION); 
	}
	
	@Override
	public List<String> getAllSchemas() {
		// This lists database names, so containsSchema on this access checks whether a database
		// exists.
		ReturnValue result = this.executeQuery("SELECT name FROM master.sys.databases");
		List<QueryResult> entries = QueryResult.parse(result);
		return entries.stream().map(QueryResult::getValue).collect(Collectors.toList());
	}
	
	@Override
	public List<String> getLandscapeSchemas() {
		return Collections.emptyList();
	}

	@Override
	public boolean findUser(String dbUserName) {
		return false;
	}

	@Override
	public String getLandscapeType(String schema) {
		return "";
	}

	@Override
	public Optional<Version> getLandscapeVersion(String schema) {
		return Optional.empty();
	}
}
