/*
 * Keeps one SQL text per grammar for a Database and renders the one that matches a
 * DatabaseAccess's grammar, filling in that grammar's schema name. A later set for the same
 * grammar replaces the earlier text.
 */
package com.sap.businessone.installer.machine.access.database;

import com.sap.businessone.installer.configuration.components.component.Database;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class SqlCommand {
	private final Database database;
	private final Map<SqlGrammar, String> statements;
	
	private SqlCommand(Database database) {
		this.database = database;
		this.statements = new HashMap<>();
	}
	
	public static SqlCommand create(Database database) {
		return new SqlCommand(database);
	}
	
	public SqlCommand set(SqlGrammar grammar, String statement) {
		this.statements.put(grammar, statement);
		return this;
	}
	
	public boolean contains(SqlGrammar grammar) {
		return this.statements.containsKey(grammar);
	}
	
	public String toString(SqlGrammar grammar) {
		// Every ${SCHEMA} is replaced, so "DROP SCHEMA ${SCHEMA}" with schema X gives "DROP SCHEMA
		// X". For a grammar that was never set, get returns null and the call throws
		// NullPointerException.
		return this.statements.get(grammar).replace("${SCHEMA}", this.database.getSchema(grammar));
	}
	
	@Override
	public String toString() {
		return this.statements.entrySet().stream().collect(Collectors.toMap(
					Map.Entry::getKey,
					e -> toString(e.getKey()))).toString();
	}
}
