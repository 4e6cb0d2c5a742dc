/*
 * Holds where and how to log on to a database: host, database name, user, password, a
 * trusted-login flag and a cache lifetime. A connection can only be obtained through setLocation,
 * which creates the instance and returns a Builder bound to it. The Builder's setters write
 * straight into that instance, and create() returns the same object. Equality and hashing cover
 * all six fields.
 */
package com.sap.businessone.installer.machine.access.database;

import java.io.Serializable;
import java.util.Objects;

public final class DatabaseConnection implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host = "", database = "";
	private String user = "", password = "";
	private boolean trusted = false;
	/**
	 * Both access classes pass this value to their query Cache; it stays 5000 unless setCaching is
	 * called.
	 */
	private long cacheExpiration = 5000;

	private DatabaseConnection() {
	}

	public String getHost() {
		return this.host;
	}

	public String getDatabase() {
		return this.database;
	}

	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isTrusted() {
		return this.trusted;
	}

	public long getCachingTime() {
		return this.cacheExpiration;
	}

	public static Builder setLocation(String host, String database) {
		DatabaseConnection connection = new DatabaseConnection();
		connection.host = Objects.requireNonNull(host);
		connection.database = Objects.requireNonNull(database);
		return connection.new Builder();
	}

	/**
	 * Leaves the database name empty, which makes MssqlDatabaseAccess leave out its -databaseName
	 * argument.
	 */
	public static Builder setLocation(String host) {
		return setLocation(host, "");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof DatabaseConnection)) {
			return false;
		}
		DatabaseConnection other = (DatabaseConnection) obj;
		return Objects.equals(this.host, other.host)
				&& Objects.equals(this.database, other.database)
				&& Objects.equals(this.user, other.user)
				&& Objects.equals(this.password, other.password)
				&& Objects.equals(this.trusted, other.trusted)
				&& Objects.equals(this.cacheExpiration, other.cacheExpiration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.host, this.database, this.user, this.password, this.trusted, this.cacheExpiration);
	}

	/**
	 * Because this is an inner class, each Builder writes into the one connection that setLocation
	 * created. Setters called after create() still change the object it returned.
	 */
	public final class Builder {
		public DatabaseConnection create() {
			return DatabaseConnection.this;
		}

		public Builder setCredentials(String dbUser, String dbPassword) {
			DatabaseConnection.this.user = Objects.requireNonNull(dbUser);
			DatabaseConnection.this.password = Objects.requireNonNull(dbPassword);
			return this;
		}

		public Builder setCredentials(boolean useTrusted) {
			DatabaseConnection.this.trusted = useTrusted;
			return this;
		}

		public Builder setCaching(long expirationTime) {
			DatabaseConnection.this.cacheExpiration = expirationTime;
			return this;
		}
	}
}
