/*
 * Common contract for running SQL against a database in a given dialect. The SqlCommand overloads
 * render the command with getGrammar() and pass the text to the String overloads. Those String
 * overloads throw UnsupportedOperationException unless an implementation overrides them.
 */
package com.sap.businessone.installer.machine.access.database;

import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;

import java.util.List;
import java.util.Optional;

public interface DatabaseAccess {
	SqlGrammar getGrammar();

	default ReturnValue executeStatement(String statement) {
		throw new UnsupportedOperationException();
	}

	default ReturnValue executeStatement(SqlCommand statement) {
		return this.executeStatement(statement.toString(getGrammar()));
	}

	default ReturnValue executeQuery(String query) {
		throw new UnsupportedOperationException();
	}

	default ReturnValue executeQuery(SqlCommand query) {
		return this.executeQuery(query.toString(getGrammar()));
	}

	Optional<Version> getVersion();

	List<String> getAllSchemas();

	List<String> getLandscapeSchemas();

	boolean findUser(String dbUserName);

	String getLandscapeType(String schema);

	Optional<Version> getLandscapeVersion(String schema);

	/**
	 * Matching ignores case, so "SBODEMO" is found when getAllSchemas lists "sbodemo". Each call
	 * asks getAllSchemas for the whole list again.
	 */
	default boolean containsSchema(String name) {
		return this.getAllSchemas().stream().anyMatch(name::equalsIgnoreCase);
	}
}
