/*
 * Builds a configuration object through setter calls, which JAXB then marshals into a "Config" XML
 * document. Each setter writes into one of the nested holder objects created when the config is
 * constructed. The list-backed sections (server components, common features, company databases,
 * demo databases, log channels) gain one entry per call. The other sections are overwritten by
 * each call. Boolean inputs are stored as the strings "Yes" or "No" through transform, and nothing
 * is read back from Java, since no getters exist.
 */
package com.sap.businessone.installer.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Config")
@XmlAccessorType(XmlAccessType.NONE)
public final class SWParamsConfig {
	/**
	 * This is the only top-level field not created eagerly, so it stays null until setVersion
	 * runs, and JAXB then omits the Version element.
	 */
	@SuppressWarnings("unused")
	@XmlElement(name = "Version")
	private String version;

	/**
	 * The section holders are final and created up front, so their elements are always written,
	 * empty if their setter was never called.
	 */
	@SuppressWarnings("unused")
	@XmlElement(name = "UpgradeAction", type = UpgradeAction.class)
	private final UpgradeAction upgradeAction = new UpgradeAction();

	@SuppressWarnings("unused")
	@XmlElement(name = "LicenseServer", type = LicenseServer.class)
	private final LicenseServer licenseServer = new LicenseServer();

	@SuppressWarnings("unused")
	@XmlElement(name = "B1DBServer", type = B1DBServer.class)
	private final B1DBServer b1DbServer = new B1DBServer();

	@SuppressWarnings("unused")
	@XmlElement(name = "ServerComponents", type = ServerComponents.class)
	private final ServerComponents serverComponentsFeatures = new ServerComponents();

	@SuppressWarnings("unused")
	@XmlElement(name = "Features", type = Features.class)
	private final Features features = new Features();

	@SuppressWarnings("unused")
	@XmlElement(name = "Databases", type = Databases.class)
	private final Databases databases = new Databases();

	@SuppressWarnings("unused")
	@XmlElement(name = "DBBackups", type = DBBackups.class)
	private final DBBackups dBBackups = new DBBackups();

	@SuppressWarnings("unused")
	@XmlElement(name = "DemoDatabases", type = DemoDatabases.class)
	private final DemoDatabases demoDatabases = new DemoDatabases();

	@SuppressWarnings("unused")
	@XmlElement(name = "SLD", type = SLD.class)
	private final SLD sld = new SLD();

	@SuppressWarnings("unused")
	@XmlElement(name = "FlowControl", type = FlowControl.class)
	private final FlowControl flowControl = new FlowControl();

	@SuppressWarnings("unused")
	@XmlElement(name = "LogVerbosely", type = LogVerbosely.class)
	private final LogVerbosely logVerbosely = new LogVerbosely();

	// Version

	public void setVersion(final String version) {
		this.version = version;
	}

	// Utility

	private static String transform(final boolean value) {
		// Every boolean in the output goes through here: true becomes "Yes" and false becomes
		// "No"; no other spelling is produced.
		return value ? "Yes" : "No";
	}

	// Upgrade Action

	public void setUpgradeActionType(final String type) {
		// A later call replaces the earlier type; only one Type element is ever written.
		this.upgradeAction.type = type;
	}

	// License Server

	public void setLicenseServer(final String name, final String port, final String userName, final String password) {
		// All four values are replaced together on each call, so the last call wins, including
		// null arguments.
		this.licenseServer.serverName = name;
		this.licenseServer.port = port;
		this.licenseServer.userName = userName;
		this.licenseServer.password = password;
	}

	//// B1DBServer

	public void setB1DbServer(final DBServerType type, final String name) {
		// The numeric type is written as text, e.g. getTypeNum() returning 6 gives ServerType "6".
		// Trusted becomes "Yes", while user and password are left as they were, so values from an
		// earlier call of the four-argument overload remain in the output.
		this.b1DbServer.serverType = String.valueOf(type.getTypeNum());
		this.b1DbServer.serverName = name;
		this.b1DbServer.trusted = transform(true);
	}

	/**
	 * Writes Trusted as "No" together with the explicit credentials, overwriting whatever either
	 * overload set before.
	 */
	public void setB1DbServer(final DBServerType type, final String name, final String user, final String password) {
		this.b1DbServer.serverType = String.valueOf(type.getTypeNum());
		this.b1DbServer.serverName = name;
		this.b1DbServer.trusted = transform(false);
		this.b1DbServer.user = user;
		this.b1DbServer.password = password;
	}

	// Server Components

	public void setServerComponentsFeatures(final String uid, final boolean selected) {
		// Each call appends a new Feature without checking for an existing uid, so calling twice
		// with the same uid yields two Feature elements.
		final Feature feature = new Feature();
		feature.uid = uid;
		feature.selected = transform(selected);

		this.serverComponentsFeatures.features.add(feature);
	}

	// Features

	public void setCommonFeature(final String dbName, final String companyName, final boolean selected, final boolean backupRequired) {
		// Appends one Common entry per call, in call order; duplicates by dbName are not merged.
		final Common common = new Common();
		common.dbName = dbName;
		common.companyName = companyName;
		common.selected = transform(selected);
		common.backupRequired = transform(backupRequired);

		this.features.commonFeatures.add(common);
	}

	// Databases

	public void setCompanyDatabase(final String dbName, final String companyName, final boolean selected, final boolean backupRequired, final boolean stopOnTestError,
			final boolean stopOnUpgradeError, final String upgradeBy) {
		// Appends a Company entry. The four booleans are converted to "Yes"/"No", while upgradeBy
		// is passed through as given.
		final Company company = new Company();
		company.dbName = dbName;
		company.companyName = companyName;
		company.selected = transform(selected);
		company.backupRequired = transform(backupRequired);
		company.stopOnTestError = transform(stopOnTestError);
		company.stopOnUpgradeError = transform(stopOnUpgradeError);
		company.upgradeBy = upgradeBy;

		this.databases.companies.add(company);
	}

	// DBBackups

	public void setDbBackupLocation(final String location, final boolean ignoreLowSpace) {
		// DBServerDefault is derived from the location: "" gives "Yes" with an empty Location,
		// while "/backup" gives "No" with Location "/backup". A null location throws
		// NullPointerException here.
		this.dBBackups.useDefault = transform(location.isEmpty());
		this.dBBackups.location = location;
		this.dBBackups.ignoreLowSpace = transform(ignoreLowSpace);
	}

	// Demo Databases

	public void setDemoDatabase(final String demoDbName) {
		// Each call adds one DemoCompany element holding the given name; order follows call order.
		final DemoDatabase demoDatabase = new DemoDatabase();
		demoDatabase.demoDbName = demoDbName;

		this.demoDatabases.demoDbs.add(demoDatabase);
	}

	// SLD

	public void setSLD(final String isSelfCert, final String certStore, final String certPassword, final String domainUser, final String domainPassword) {
		// Unlike the other sections, isSelfCert is taken as a ready string and not passed through
		// transform, so the caller decides its exact text.
		this.sld.isSelfCert = isSelfCert;
		this.sld.certStore = certStore;
		this.sld.certPassword = certPassword;
		this.sld.domainUser = domainUser;
		this.sld.domainPassword = domainPassword;
	}

	// FlowControl

	public void setFlowControl(final boolean stopOnSWComponentError) {
		// Overwrites the single flag; only the last call is written.
		this.flowControl.stopOnSWComponentError = transform(stopOnSWComponentError);
	}

	// Log Verbosely

	public void setLogVerboselyChannel(final String channel) {
		// Channels are appended as repeated Channel text elements in call order, and duplicates
		// are kept.
		this.logVerbosely.channels.add(channel);
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class UpgradeAction {
		@SuppressWarnings("unused")
		@XmlElement(name = "Type")
		private String type;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class LicenseServer {
		@SuppressWarnings("unused")
		@XmlElement(name = "ServerName")
		private String serverName;
		@SuppressWarnings("unused")
		@XmlElement(name = "Port")
		private String port;
		@SuppressWarnings("unused")
		@XmlElement(name = "UserName")
		private String userName;
		@SuppressWarnings("unused")
		@XmlElement(name = "Password")
		private String password;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class B1DBServer {
		@SuppressWarnings("unused")
		@XmlElement(name = "ServerType")
		private String serverType;
		@SuppressWarnings("unused")
		@XmlElement(name = "ServerName")
		private String serverName;
		@SuppressWarnings("unused")
		@XmlElement(name = "Trusted")
		private String trusted;
		@SuppressWarnings("unused")
		@XmlElement(name = "User")
		private String user;
		@SuppressWarnings("unused")
		@XmlElement(name = "Password")
		private String password;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class ServerComponents {
		/**
		 * With no wrapper annotation, each list item becomes a direct Feature child of
		 * ServerComponents, and an empty list yields no children.
		 */
		@XmlElement(name = "Feature")
		private final List<Feature> features = new ArrayList<>();
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Feature {
		@SuppressWarnings("unused")
		@XmlElement(name = "UID")
		private String uid;
		@SuppressWarnings("unused")
		@XmlElement(name = "Selected")
		private String selected;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Features {
		/**
		 * Each Common entry is written as a repeated Common element directly under Features.
		 */
		@XmlElement(name = "Common")
		private final List<Common> commonFeatures = new ArrayList<>();
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Common {
		@SuppressWarnings("unused")
		@XmlElement(name = "DBName")
		private String dbName;
		@SuppressWarnings("unused")
		@XmlElement(name = "CompanyName")
		private String companyName;
		@SuppressWarnings("unused")
		@XmlElement(name = "Selected")
		private String selected;
		@SuppressWarnings("unused")
		@XmlElement(name = "BackupRequired")
		private String backupRequired;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Databases {
		/**
		 * Each Company entry becomes a repeated Company element directly under Databases.
		 */
		@XmlElement(name = "Company")
		private final List<Company> companies = new ArrayList<>();
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Company {
		@SuppressWarnings("unused")
		@XmlElement(name = "DBName")
		private String dbName;
		@SuppressWarnings("unused")
		@XmlElement(name = "CompanyName")
		private String companyName;
		@SuppressWarnings("unused")
		@XmlElement(name = "Selected")
		private String selected;
		@SuppressWarnings("unused")
		@XmlElement(name = "BackupRequired")
		private String backupRequired;
		@SuppressWarnings("unused")
		@XmlElement(name = "StopOnTestError")
		private String stopOnTestError;
		@SuppressWarnings("unused")
		@XmlElement(name = "StopOnUpgradeError")
		private String stopOnUpgradeError;
		@SuppressWarnings("unused")
		@XmlElement(name = "UpgradeBy")
		private String upgradeBy;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class DBBackups {
		/**
		 * The XML name DBServerDefault differs from the field name; it carries the value computed
		 * from an empty location in setDbBackupLocation.
		 */
		@SuppressWarnings("unused")
		@XmlElement(name = "DBServerDefault")
		private String useDefault;
		@SuppressWarnings("unused")
		@XmlElement(name = "IgnoreLowSpace")
		private String ignoreLowSpace;
		@SuppressWarnings("unused")
		@XmlElement(name = "Location")
		private String location;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class DemoDatabases {
		/**
		 * Entries are written as DemoCompany elements, not DemoDatabase, because of the explicit
		 * name here.
		 */
		@XmlElement(name = "DemoCompany")
		private final List<DemoDatabase> demoDbs = new ArrayList<>();
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class DemoDatabase {
		@SuppressWarnings("unused")
		@XmlElement(name = "DBName")
		private String demoDbName;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class SLD {
		@SuppressWarnings("unused")
		@XmlElement(name = "IsSelfCert")
		private String isSelfCert;
		@SuppressWarnings("unused")
		@XmlElement(name = "CertStore")
		private String certStore;
		@SuppressWarnings("unused")
		@XmlElement(name = "CertPassword")
		private String certPassword;
		@SuppressWarnings("unused")
		@XmlElement(name = "DomainUser")
		private String domainUser;
		@SuppressWarnings("unused")
		@XmlElement(name = "DomainPassword")
		private String domainPassword;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class FlowControl {
		@SuppressWarnings("unused")
		@XmlElement(name = "StopOnSWComponentError")
		private String stopOnSWComponentError;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	static class LogVerbosely {
		/**
		 * A list of plain strings maps to repeated Channel elements whose text is the string
		 * itself.
		 */
		@XmlElement(name = "Channel")
		private final List<String> channels = new ArrayList<>();
	}
}
