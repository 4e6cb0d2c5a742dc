/*
 * Runs SQL against a HANA server by launching SQLTool.jar through the shell. createCommand builds
 * the shared command line (Java binary, jar, client path, host and credentials), and
 * executeStatement or executeQuery appends the SQL. Queries ask for XML output, so QueryResult can
 * turn each output line into a cell. Query results are cached per query text for the connection's
 * caching time. The lookup methods turn the parsed cells into a version, a schema list, a user
 * flag or a landscape type.
 */
package com.sap.businessone.installer.machine.access.database;

import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.Cache;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class HanaDatabaseAccess implements DatabaseAccess {
	/**
	 * getLandscapeVersion tries these patterns in this order. The first splits six digits 1-2-3,
	 * so "100230" gives groups 1, 00 and 230. The second reads a dotted form, so "10.00.SP12.PL03"
	 * gives 10, 00, 12 and 03.
	 */
	private static final Pattern	REGEX_VERSION_ONPREMISE	= Pattern.compile("(\\d)(\\d\\d)(\\d\\d\\d)");
	private static final Pattern	REGEX_VERSION_ONDEMAND	= Pattern.compile("(\\d+)\\.(\\d\\d)\\.SP(\\d\\d)\\.PL(\\d\\d)");
	
	private static final long HANA_TIMEOUT = 120000L;
	
	private final ShellAccess shell;
	private final Cache<String, ReturnValue> cache;
	private final String client;
	private final DatabaseConnection connection;
	
	/**
	 * Rejects a null or empty client path, host, user or password up front. The trusted flag is
	 * never consulted, so HANA always needs a user and a password.
	 */
	public HanaDatabaseAccess(ShellAccess shell, String client, DatabaseConnection connection) {
		checkArgument(client, "Path to HANA client was not provided!");
		checkArgument(connection.getHost(), "HANA server address was not provided!");
		checkArgument(connection.getUser(), "HANA user ID was not provided!");
		checkArgument(connection.getPassword(), "HANA user password was not provided!");
		this.cache = new Cache<>(connection.getCachingTime());
		this.shell = Objects.requireNonNull(shell);
		this.client = client;
		this.connection = connection;
	}
	
	/**
	 * Wraps a schema name in double quotes and doubles any inner quotes, so my"schema becomes
	 * "my""schema" and cannot end the identifier early. A null name becomes "null".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + String.valueOf(identifier).replace("\"", "\"\"") + "\"";
	}
	
	private static void checkArgument(String value, String message) {
		if (value != null && !value.isEmpty())
			return;
		throw new IllegalArgumentException(message);
	}
	
	@Override
	public SqlGrammar getGrammar() {
		return SqlGrammar.HANA;
	}
	
	private ShellCommand createCommand() {
		ShellCommand command = new ShellCommand(HANA_TIMEOUT)
				.addArgument(this.shell.getEnv("JAVA_BIN"))
				.addArgument("-jar", this.shell.getEnv("INSTALL_SCRIPT_TEMP_DIR") + "/SQLTool.jar");
		command.addArgument("-client", this.client)
				.addArgument("-serverType", "HANA")
				.addArgument("-host", this.connection.getHost());
		// The user and password travel as process variables, and the tool is told only the
		// variable names, so neither appears in the argument list.
		command.addArgument("-user-variable", "SQL_USER")
				.setVariable("SQL_USER", this.connection.getUser(), true)
				.addArgument("-passwd-variable", "SQL_PASSWORD")
				.setVariable("SQL_PASSWORD", this.connection.getPassword(), true);
		return command;
	}
	
	/**
	 * Always run against the server; statements are not kept in the query cache.
	 */
	@Override
	public ReturnValue executeStatement(String statement) {
		// This method does not touch the query cache, so a query cached before this statement can
		// still return its earlier result until its entry expires.
		ShellCommand command = createCommand()
				.addArgument("-statement-variable", "SQL_STATEMENT")
				.setVariable("SQL_STATEMENT", statement);
		return this.shell.execute(command);
	}
	
	@Override
	public ReturnValue executeQuery(String query) {
		// The command is built before the cache lookup, but the shell runs only inside the
		// supplier handed to getOrUpdate.
		ShellCommand command = createCommand()
				.setDescription("ExecuteQuery(%s) [%s]", this.connection.getHost(), query)
				.addArgument("-outputFormat", "xml")
				.addArgument("-query-variable", "SQL_QUERY")
				.setVariable("SQL_QUERY", query);
		return this.cache.getOrUpdate(query, () -> this.shell.execute(command));
	}

	@Override
	public Optional<Version> getVersion() {
		ReturnValue result = this.executeQuery("SELECT VERSION FROM PUBLIC.M_DATABASE");
		List<QueryResult> entries = QueryResult.parse(result);
		return entries.stream()
				.map(QueryResult::getValue)
				.map(Version::parse)
				.findFirst()
				.orElse(Optional.empty());
	}

	@Override
	public List<String> getAllSchemas() {
		ReturnValue result = this.executeQuery("select SCHEMA_NAME from PUBLIC.SCHEMAS where HAS_PRIVILEGES = 'TRUE'");
		List<QueryResult> entries = QueryResult.parse(result);
		return entries.stream().map(QueryResult::getValue).collect(Collectors.toList());
	}

	@Override
	public List<String> getLandscapeSchemas() {
		ReturnValue result = this.executeQuery("select distinct SCHEMA_NAME from SYS.TABLES where TABLE_NAME = 'SINFOS'");
		List<QueryResult> entries = QueryResult.parse(result);
		return entries.stream().map(QueryResult::getValue).collect(Collectors.toList());
	}

	@Override
	public boolean findUser(String dbUserName) {
		// quotes are doubled so the name stays inside the SQL string literal
		String escapedName = String.valueOf(dbUserName).replace("'", "''");
		// COUNT(*) comes back as one cell. The user counts as found unless that cell reads "0" or
		// no cell was parsed, so "1" gives true.
		ReturnValue result = this.executeQuery("SELECT COUNT(*) FROM PUBLIC.USERS where USER_NAME = '" + escapedName + "'");
		List<QueryResult> entries = QueryResult.parse(result);
		return !entries.isEmpty() && !entries.get(0).hasValue("0");
	}

	@Override
	public String getLandscapeType(String schema) {
		// The Product entry of the schema's SINFOS table decides the type. A value containing
		// OnPremise gives "op", and it is checked first. OnDemand gives "od", and anything else,
		// including no row, gives "none".
		ReturnValue result = this.executeQuery(String.format("select TOP 1 VALUE from %s.SINFOS where NAME = 'Product'", quoteIdentifier(schema)));
		List<QueryResult> entries = QueryResult.parse(result);
		String product = entries.stream().findFirst().map(QueryResult::getValue).orElse("");
		if (product.contains("OnPremise"))
			return "op";
		if (product.contains("OnDemand"))
			return "od";
		return "none";
	}

	@Override
	public Optional<Version> getLandscapeVersion(String schema) {
		ReturnValue result = this.executeQuery(String.format("select TOP 1 VALUE from %s.SINFOS where NAME = 'Version'", quoteIdentifier(schema)));
		List<QueryResult> entries = QueryResult.parse(result);
		String version = entries.stream().findFirst().map(QueryResult::getValue).orElse("");
		// The first pattern that yields a Version wins, so a value both patterns accept is read as
		// on-premise.
		return Stream.of(REGEX_VERSION_ONPREMISE, REGEX_VERSION_ONDEMAND)
				.map(pattern -> Version.parse(version, pattern))
				.filter(Optional::isPresent).map(Optional::get)
				.findFirst();
	}
}
