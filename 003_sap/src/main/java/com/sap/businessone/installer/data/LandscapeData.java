/*
 * Collects the installer's data about a landscape and binds it to XML through JAXB: connection and
 * credentials, users, database servers with their company databases, software components, machines
 * and free-form configuration. Access type NONE means only annotated fields are mapped, and the
 * nested types bind their private fields as attributes. The add and set methods write the nested
 * objects' fields directly. Values are read back through accessors that turn null into an empty
 * trimmed string. Most list getters hand out copies, while sldUsers and configData are returned
 * live.
 */
package com.sap.businessone.installer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public final class LandscapeData {
	/**
	 * Repository versions have the form 100.190.02, with no separator after the first digit; the
	 * four groups become the number list.
	 */
	private static final Pattern REGEX_VERSION_REPOSITORY = Pattern.compile("(\\d)(\\d{2})[.](\\d{3})[.](\\d{2})");
	/**
	 * Agent versions have the form 1.00.190 PL02, giving four groups in the same order as the
	 * repository pattern.
	 */
	private static final Pattern REGEX_VERSION_AGENT = Pattern.compile("(\\d)[.](\\d{2})[.](\\d{3}) PL(\\d{2})");

	/**
	 * Every accessor goes through valueOf, so attributes that were never set read as empty
	 * strings, never null.
	 */
	@XmlRootElement(name = "landscape")
	@XmlAccessorType(XmlAccessType.NONE)
	public static final class LandscapeConnection {
		@XmlAttribute
		private String type;

		@XmlAttribute
		private String protocol;

		@XmlAttribute
		private String address;

		@XmlAttribute
		private String port;

		@XmlAttribute
		private String user;

		@XmlAttribute
		private String password;

		public String type() {
			return valueOf(type);
		}

		public String protocol() {
			return valueOf(protocol);
		}

		public String address() {
			return valueOf(address);
		}

		public String port() {
			return valueOf(port);
		}

		public String user() {
			return valueOf(user);
		}

		public String password() {
			return valueOf(password);
		}
	}

	@XmlElement(name = "landscape-connection")
	private final LandscapeConnection landscape;

	@XmlElement(name = "landscape-users")
	private final List<String> sldUsers;

	@XmlRootElement(name = "server")
	@XmlAccessorType(XmlAccessType.NONE)
	public static final class DatabaseServer {
		@XmlAttribute
		private String type;

		@XmlAttribute
		private String name;

		@XmlAttribute
		private String user;

		@XmlAttribute
		private String password;

		/**
		 * Within this code, only selectDatabaseServer or the XML attribute sets this; it defaults
		 * to false.
		 */
		@XmlAttribute
		private boolean selected;

		@XmlElement(name = "databases")
		private final List<CompanyDatabase> databases;

		public DatabaseServer() {
			super();
			databases = new ArrayList<>();
		}

		/**
		 * Resolves the stored text through DBServerType.get, so an unknown or missing type reads
		 * as NONE.
		 */
		public DBServerType type() {
			return DBServerType.get(type);
		}

		public String name() {
			return valueOf(name);
		}

		public String user() {
			return valueOf(user);
		}

		public String password() {
			return valueOf(password);
		}

		public boolean isSelected() {
			return selected;
		}

		public void addDatabase(final String name, final String description, final String version, final String localization) {
			final CompanyDatabase database = new CompanyDatabase();
			database.name = name;
			database.description = description;
			database.version = version;
			database.localization = localization;
			databases.add(database);
		}

		/**
		 * Returns a copy, so adding to the result does not change the server; addDatabase is the
		 * way to add.
		 */
		public List<CompanyDatabase> databases() {
			return new ArrayList<>(databases);
		}
	}

	@XmlElement(name = "database-servers")
	private final List<DatabaseServer> dbServers;

	@XmlElement(name = "config-data")
	private final Map<String, String> configData;

	@XmlRootElement(name = "company-database")
	@XmlAccessorType(XmlAccessType.NONE)
	public static final class CompanyDatabase {
		@XmlAttribute
		private String name;

		@XmlAttribute
		private String description;

		@XmlAttribute
		private String version;

		@XmlAttribute
		private String localization;

		public String name() {
			return valueOf(name);
		}

		public String description() {
			return valueOf(description);
		}

		public String version() {
			return valueOf(version);
		}

		public String localization() {
			return valueOf(localization);
		}
	}

	@XmlRootElement(name = "sw-component")
	@XmlAccessorType(XmlAccessType.NONE)
	public static final class SoftwareComponent {
		@XmlAttribute
		private String identifier;

		@XmlAttribute
		private String version;

		@XmlAttribute
		private String machineAlias;

		public String identifier() {
			return valueOf(identifier);
		}

		public String version() {
			return valueOf(version);
		}

		public String machineAlias() {
			return valueOf(machineAlias);
		}
	}

	@XmlRootElement(name = "machine")
	@XmlAccessorType(XmlAccessType.NONE)
	public static final class Machine {
		@XmlAttribute
		private String name;

		@XmlAttribute
		private String os;

		@XmlAttribute
		private String sldAgentVersion;

		public String name() {
			return valueOf(name);
		}

		public String os() {
			return valueOf(os);
		}

		/**
		 * For example, 1.00.190 PL02 yields [1, 0, 190, 2]. A value that does not match the whole
		 * pattern, including an empty one, yields an empty list.
		 */
		public List<Integer> versionOfAgent() {
			final Matcher m = REGEX_VERSION_AGENT.matcher(valueOf(sldAgentVersion));
			if (!m.matches()) {
				return Collections.emptyList();
			}
			return IntStream.range(1, 5).
					boxed().
					map(m::group).
					map(Integer::parseInt).
					collect(Collectors.toList());
		}
	}

	@XmlElement(name = "configuration")
	private String configuration;

	@XmlElement(name = "sld-fully-qualified-domain-name")
	private String sldFqdn;

	@XmlElement(name = "software-repository-version")
	private String softwareRepositoryVersion;

	/**
	 * Never assigned in this class, so it stays null unless the XML supplies it.
	 */
	@XmlElement(name = "sld-selected-db-schemas")
	private List<String> sldSelectedDbSchemas;

	@XmlElement(name = "software-components")
	private final List<SoftwareComponent> swComponents;

	@XmlElement(name = "machines")
	private final List<Machine> machines;

	@XmlElement(name = "windows-workstation-available")
	private boolean anyWindowsWorkstationAvailable;

	public LandscapeData() {
		this.landscape = new LandscapeConnection();
		this.sldUsers = new ArrayList<>();
		this.dbServers = new ArrayList<>();
		this.configData = new HashMap<>();
		this.swComponents = new ArrayList<>();
		this.machines = new ArrayList<>();
	}

	/**
	 * Returns the live list, unlike getUsers, so changes through it alter this object.
	 */
	public List<String> getSldUsers() {
		return sldUsers;
	}

	/**
	 * Returns a fixed value that does not depend on any state.
	 */
	public String getSldVersion() {
		return "1.1.0";
	}

	public String getSoftwareRepositoryVersion() {
		return softwareRepositoryVersion;
	}

	public void setSoftwareRepositoryVersion(final String version) {
		this.softwareRepositoryVersion = version;
	}

	/**
	 * For example, 100.190.02 yields [1, 0, 190, 2]. A null or non-matching value yields an empty
	 * list, so callers must check the size before indexing.
	 */
	public List<Integer> getVersionOfSoftwareRepository() {
		final Matcher m = REGEX_VERSION_REPOSITORY.matcher(valueOf(softwareRepositoryVersion));
		if (!m.matches()) {
			return Collections.emptyList();
		}
		return IntStream.range(1, 5).boxed().map(m::group).map(Integer::parseInt).collect(Collectors.toList());
	}

	public List<String> getSldSelectedDbSchemas() {
		return sldSelectedDbSchemas;
	}

	public void addDatabaseServer(final String type, final String name, final String user, final String password) {
		final DatabaseServer server = new DatabaseServer();
		server.type = type;
		server.name = name;
		server.user = user;
		server.password = password;
		dbServers.add(server);
	}

	public List<DatabaseServer> getDatabaseServers() {
		return new ArrayList<>(dbServers);
	}

	/**
	 * Sets the flag to true on every server whose name equals the argument. It never clears flags
	 * already set on other servers.
	 */
	public void selectDatabaseServer(final String name) {
		dbServers.stream().filter(server -> server.name.equals(name)).forEach(server -> server.selected = true);
	}

	/**
	 * Returns the first selected server in insertion order, or empty when none is selected.
	 */
	public Optional<DatabaseServer> getSelectedDatabaseServer() {
		return dbServers.stream().filter(server -> server.selected).findFirst();
	}

	public void addUser(final String user) {
		this.sldUsers.add(user);
	}

	public List<String> getUsers() {
		return new ArrayList<>(sldUsers);
	}

	/**
	 * Returns the live map. setConfigData replaces its content rather than the reference, because
	 * the field is final.
	 */
	public Map<String, String> getConfigData() {
		return this.configData;
	}

	public void setConfigData(final Map<String, String> data) {
		configData.clear();
		configData.putAll(data);
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(final String configuration) {
		this.configuration = configuration;
	}

	public void setSldDomainName(final String fqdn) {
		this.sldFqdn = fqdn;
	}

	public String getSldDomainName() {
		return sldFqdn;
	}

	public LandscapeConnection getLandscape() {
		return landscape;
	}

	public void setLandscapeAddress(final String protocol, final String address, final String port) {
		landscape.protocol = protocol;
		landscape.address = address;
		landscape.port = port;
	}

	public void setLandscapeType(final String type)  {
		landscape.type = type;
	}

	public void setLandscapeCredentials(final String user, final String password) {
		landscape.user = user;
		landscape.password = password;
	}

	public void addComponent(final String identifier, final String version, final String machineAlias) {
		final SoftwareComponent entry = new SoftwareComponent();
		entry.identifier = identifier;
		entry.version = version;
		entry.machineAlias = machineAlias;
		swComponents.add(entry);
	}

	/**
	 * Yields each machine alias once, in order of first appearance; a component without an alias
	 * contributes an empty string.
	 */
	public List<String> getComponentMachines() {
		return swComponents.
				stream().
				map(SoftwareComponent::machineAlias).
				distinct().
				collect(Collectors.toList());
	}

	public List<SoftwareComponent> getComponents() {
		return new ArrayList<>(swComponents);
	}

	public void addMachine(final String name, final String os, final String sldAgentVersion) {
		final Machine m = new Machine();
		m.name = name;
		m.os = os;
		m.sldAgentVersion = sldAgentVersion;
		machines.add(m);
	}

	public List<Machine> getMachines() {
		return new ArrayList<>(machines);
	}

	/**
	 * Clears and refills the existing list, so later changes to the argument list do not reach
	 * this object.
	 */
	public void setMachines(final List<Machine> machines) {
		this.machines.clear();
		this.machines.addAll(machines);
	}

	public boolean isAnyWindowsWorkstationAvailable() {
		return anyWindowsWorkstationAvailable;
	}

	public void setWindowsWorkstationAvailable(final boolean anyWindowsWorkstationAvailable) {
		this.anyWindowsWorkstationAvailable = anyWindowsWorkstationAvailable;
	}

	/**
	 * Shared by all nested accessors: null becomes an empty string, and surrounding whitespace is
	 * stripped.
	 */
	private static String valueOf(final String value) {
		return value == null ? "" : value.trim();
	}
}
