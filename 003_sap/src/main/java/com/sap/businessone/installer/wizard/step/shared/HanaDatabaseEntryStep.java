/*
 * Collects and checks one backup HANA server entry, which every part of the step reads from
 * Parameter.BackupHanaServerCreated as a BackupHanaServer holding system and database credentials.
 * The constructor registers a graphic panel and eight validators. These check field formats, root
 * access over a remote shell, the server's response and version, an existing SBOCOMMON schema, the
 * nfs-client package, and whether the backup service is already registered. onProcessData replaces
 * a loopback address with the local network address. afterValidate merges the entry into the
 * BackupHanaServers list, either appending it or replacing the previously selected server.
 * CredentialsRequirement, based on the backup service feature's purpose, is attached to four of
 * the validators.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.configuration.parameters.xml.DatabaseCredentials;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.HanaDatabaseEntryPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.system.AbstractSystemValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

import java.util.Arrays;
import java.util.stream.Stream;

public final class HanaDatabaseEntryStep extends DefaultInstallWizardStep {
	
	public HanaDatabaseEntryStep(final InstallWizard wizard) {
		super(wizard, "installer-step-hana-database-entry");
		// The panel is registered only for GRAPHIC mode; no collector is set for any other mode
		// here.
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new HanaDatabaseEntryPanel(wizard));
		// Registration order puts the plain field-format check ahead of every validator that
		// contacts the server or the remote machine.
		addValidator(new EntryCredentialsValidator());
		addValidator(new RemoteConnectionValidator());
		addValidator(new HanaResponseValidator());
		addValidator(new HanaSboCommonValidator());
		addValidator(new RecommendedHanaVersionValidator());
		addValidator(new MandatoryHanaVersionValidator());
		addValidator(new NfsClientValidator());
		addValidator(new BackupRegistrationValidator());
	}
	
	@Override
	protected void onProcessData() {
		// If a backup host is configured as localhost, replace it with local network address
		final ParameterAccess parameters = wizard.configuration().parameters();
		// The entry is read with no null check, so the created-server parameter must already hold
		// a server when this runs.
		final BackupHanaServer server = parameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
		if (Arrays.asList("localhost", "127.0.0.1").contains(server.getSystem().getAddress())) {
			server.getSystem().setAddress(parameters.getValue(Parameter.LocalNetworkAddress));
			// The changed address is written back with marshal so that later reads of the
			// parameter return the replacement address.
			parameters.marshal(Parameter.BackupHanaServerCreated, server);
		}
	}
	
	@Override
	protected void afterValidate() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		// A null result means no list is stored yet, so a new empty list is used instead.
		BackupHanaServers servers = parameters.unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);
		if (servers == null) {
			servers = new BackupHanaServers();
		}
		// With no previously selected server the entry is new and is appended; otherwise the
		// selected entry is swapped for the edited one.
		if (parameters.isEmpty(Parameter.BackupHanaServerSelected)) {
			final BackupHanaServer serverNew = parameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			servers.getServers().add(serverNew);
		}
		else {
			final BackupHanaServer serverOld = parameters.unmarshal(Parameter.BackupHanaServerSelected, BackupHanaServer.class);
			final BackupHanaServer serverNew = parameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			servers.replace(serverOld, serverNew);
		}
		// The whole list is marshalled back, so the stored parameter always reflects the append or
		// replacement made above.
		parameters.marshal(Parameter.BackupHanaServers, servers);
	}
	
	/**
	 * Checks the entered fields locally, in a fixed order, and throws the message of the first
	 * check that fails; attached requirement is CredentialsRequirement.
	 */
	static final class EntryCredentialsValidator extends DefaultValidator {
		
		EntryCredentialsValidator() {
			addRequirement(new CredentialsRequirement());
		}
		
		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			final BackupHanaServer server = context.parameters().unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			final SystemCredentials sCred = server.getSystem();
			final DatabaseCredentials dCred = server.getDatabase();
			// Each check needs a whole-string match, so an address containing a space, such as "my
			// host", fails the non-blank test.
			validate(sCred.getAddress(), "\\S+", Translation.getString("HanaDatabaseEntry.check.hana.server.empty"));
			validate(dCred.getPort(), "\\S+", Translation.getString("HanaDatabaseEntry.check.hana.port.empty"));
			// The port passes only as five digits starting with 3: "30015" passes, while "3015"
			// and "40015" fail the range check. The earlier checks decide which message is shown
			// for a blank or non-numeric port.
			validate(dCred.getPort(), "\\d+", Translation.getString("HanaDatabaseEntry.check.hana.port.number"));
			validate(dCred.getPort(), "3\\d{4}", Translation.getString(
					"HanaDatabaseEntry.check.hana.port.number.range"));
			validate(dCred.getUser(), "\\S+", Translation.getString("HanaDatabaseEntry.check.hana.user.empty"));
			validate(dCred.getPassword(), "\\S+", Translation.getString("HanaDatabaseEntry.check.hana.password.empty"));
			// The flag is true when either system field has any content; then both become
			// required, as they also are whenever the address is remote.
			final boolean missingSysCredentials = !sCred.getUser().isEmpty() || !sCred.getPassword().isEmpty();
			if (missingSysCredentials || context.targetMachine().accessSystem().isAddressRemote(sCred.getAddress())) {
				validate(sCred.getUser(), "\\S+", Translation.getString("HanaDatabaseEntry.check.system.user.empty"));
				validate(sCred.getPassword(), "\\S+", Translation.getString("HanaDatabaseEntry.check.system.password.empty"));
			}
		}
		
		/**
		 * String.matches tests the entire value against the pattern, not a substring.
		 */
		private static void validate(final String value, final String regex, final String message) throws ValidationException {
			if (!value.matches(regex)) {
				throw new ValidationException(message);
			}
		}
	}
	
	/**
	 * Supplies the connection variables to any script check; beforeValidate is final, so
	 * subclasses choose only the script and the function name.
	 */
	abstract static class BackupScriptFunctionValidator extends ScriptFunctionValidator {
		
		BackupScriptFunctionValidator(final String script, final String functionName) {
			super(script, functionName);
		}
		
		@Override
		protected final void beforeValidate(final WizardContext context, final ShellFunction function) {
			final BackupHanaServer server = context.parameters().unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			// The client path is passed as the parameter access plus key, while the address, port,
			// user and password come from the created entry.
			function.setVariable("HDB_CLIENT_SQL", context.parameters(), Parameter.HanaClient64SQL)
					.setVariable("HANA_SERVER_ADDRESS", server.getSystem().getAddress())
					.setVariable("HANA_SERVER_PORT", server.getDatabase().getPort())
					.setVariable("HANA_SERVER_USER", server.getDatabase().getUser(), true)
					.setVariable("HANA_SERVER_PASSWD", server.getDatabase().getPassword(), true);
		}
	}
	
	/**
	 * Sets the same five variables as BackupScriptFunctionValidator but reads the client path
	 * value directly; it calls the response-check function of the HANA check script.
	 */
	static class HanaResponseValidator extends ScriptFunctionValidator {
		
		HanaResponseValidator() {
			super("/WizardChecks_hana.sh", "check_hana_server_response");
		}
		
		@Override
		protected void beforeValidate(final WizardContext context, final ShellFunction function) {
			final ParameterAccess localParameters = context.parameters();
			final BackupHanaServer server = localParameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			function.setVariable("HDB_CLIENT_SQL", context.parameters().getValue(Parameter.HanaClient64SQL))
					.setVariable("HANA_SERVER_ADDRESS", server.getSystem().getAddress())
					.setVariable("HANA_SERVER_PORT", server.getDatabase().getPort())
					.setVariable("HANA_SERVER_USER", server.getDatabase().getUser(), true)
					.setVariable("HANA_SERVER_PASSWD", server.getDatabase().getPassword(), true);
		}
	}
	
	/**
	 * Calls the recommended-version function of the same script that MandatoryHanaVersionValidator
	 * uses for the required version.
	 */
	static final class RecommendedHanaVersionValidator extends BackupScriptFunctionValidator {
		
		RecommendedHanaVersionValidator() {
			super("/WizardChecks_hana.sh", "check_hana_server_version_recommended");
		}
	}
	
	static final class MandatoryHanaVersionValidator extends BackupScriptFunctionValidator {
		
		MandatoryHanaVersionValidator() {
			super("/WizardChecks_hana.sh", "check_hana_server_version_required");
		}
	}
	
	static final class HanaSboCommonValidator extends DefaultValidator {
		
		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			final BackupHanaServer server = context.parameters().unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			final String serverAddress = server.getSystem().getAddress();
			final String serverPort = server.getDatabase().getPort();
			// If server common is newly installed on the given database, SBOCOMMON is assumed to exist there
			if (context.features().hasPurpose(FeatureKey.SERVER_COMMON_DB, Purpose.INSTALL)
					&& context.parameters().compare(Parameter.HanaDatabaseServer, serverAddress)
					&& context.parameters().compare(Parameter.HanaDatabaseServerPort, serverPort)) {
				return;
			}
			// Otherwise, check if SBOCOMMON exists on given server
			final DatabaseConnection dbConnection = DatabaseConnection.setLocation(
					serverAddress + ":" + serverPort)
					.setCredentials(server.getDatabase().getUser(), server.getDatabase().getPassword()).create();
			final DatabaseAccess dbServer = context.targetMachine().connect(dbConnection);
			if (dbServer.containsSchema("SBOCOMMON")) {
				return;
			}
			throw new ValidationException(Translation.getString("HanaDatabaseEntry.check.sbocommon"));
		}
	}
	
	/**
	 * Gets or creates a remote Linux machine for the entered system credentials and requires the
	 * user's group name to be exactly "root".
	 */
	static final class RemoteConnectionValidator extends AbstractSystemValidator {
		
		RemoteConnectionValidator() {
			addRequirement(new CredentialsRequirement());
		}
		
		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			final ParameterAccess localParameters = context.parameters();
			final BackupHanaServer server = localParameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			final Machine machine = context.machines().getOrCreate(server.getSystem(),
					cred -> new RemoteLinuxMachine(context.getWizard(), cred));
			final String group = getGroupName(machine);
			if (!"root".equals(group)) {
				throw new ValidationException(Translation.getString("validation.user.group.root"));
			}
		}
	}
	
	static final class NfsClientValidator extends DefaultValidator {
		
		NfsClientValidator() {
			addRequirement(new CredentialsRequirement());
		}
		
		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			final ParameterAccess localParameters = context.parameters();
			final BackupHanaServer server = localParameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			final Machine machine = context.machines().getOrCreate(server.getSystem(),
					cred -> new RemoteLinuxMachine(context.getWizard(), cred));
			// The rpm exit code decides the result: 0 means the package is installed, the
			// connection-failure code is reported as a bad system password, and any other code as
			// a missing nfs-client.
			final ReturnValue result = machine.accessShell().execute("/bin/rpm", "--query", "nfs-client");
			switch (result.getCode()) {
			case Constants.ERROR_CONNECTION_FAILED:
				throw new ValidationException(Translation.getString("HanaDatabaseEntry.check.system.password.valid"));
			case 0:
				return;
			default:
				throw new ValidationException(Translation.getString("HanaDatabaseEntry.check.system.nfsclient"));
			}
		}
	}
	
	/**
	 * Runs only for a backup service being installed and when CredentialsRequirement holds; it
	 * asks the landscape server whether this database is already registered.
	 */
	static final class BackupRegistrationValidator extends DefaultValidator {
		
		BackupRegistrationValidator() {
			addRequirement(new CredentialsRequirement());
			addRequirement(new PurposeRequirement(FeatureKey.BCK_BackupService).allowing(Purpose.INSTALL));
		}
		
		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			final ParameterAccess parameters = context.parameters();
			final BackupHanaServer server = parameters.unmarshal(Parameter.BackupHanaServerCreated, BackupHanaServer.class);
			final String address = parameters.getValue(Parameter.LandscapeServerAddress);
			final String port = parameters.getValue(Parameter.LandscapeServerPort);
			final String user = parameters.getValue(Parameter.SiteUserID);
			final String pwd = parameters.getValue(Parameter.SiteUserPassword);
			final String sldProt = parameters.getValue(Parameter.LandscapeServerProtocol);
			// The "database name" sent for the lookup is the server address from the system
			// credentials.
			final String dbName = server.getSystem().getAddress();
			final String dbPort = server.getDatabase().getPort();
			final String url = String.format("%s://%s:%s", sldProt, address, port);
			if (SLDInstallerToolHandler.isBackupServiceExist(context.targetMachine(), url, user, pwd, dbName, dbPort)) {
				// A found registration raises an INFO-severity exception whose message is filled
				// with the address and port.
				throw new ValidationException(ValidationException.Severity.INFO, String.format(Translation.getString("validation"
						+ ".backup.database.registration.exists"), dbName, dbPort));
			}
		}
	}
	
	/**
	 * Enables validation if the backup service feature has purpose <code>INSTALL</code> or <code>UPGRADE</code>.
	 *
	 * When the backup service is reconfigured, validation is enabled if:
	 * <ul>
	 * <li>local network address changed</li>
	 * <li>service port changed</li>
	 * <li>SLD address changed</li>
	 * <li>SLD port changed</li>
	 * <li>site user password changed</li>
	 * <li>log path changed</li>
	 * <li>backup path changed</li>
	 * <li>working path changed</li>
	 * <li>backup compression changed</li>
	 * <li>backup size limit changed</li>
	 * <li>backup hosts changed</li>
	 * </ul>
	 */
	public static final class CredentialsRequirement implements Requirement {
		
		@Override
		public boolean evaluate(final WizardContext context) {
			// An absent backup service feature becomes NOTHING, which falls to the default branch
			// and returns false.
			final Purpose purpose = context.features().find(FeatureKey.BCK_BackupService)
					.map(Feature::getPurpose).orElse(Purpose.NOTHING);
			switch (purpose) {
			case INSTALL:
			case UPGRADE:
				return true;
			case RECONFIGURE:
				// anyMatch stops at the first listed parameter reported as modified, so one change
				// is enough.
				return Stream.of(Parameter.LocalNetworkAddress, Parameter.ServicePort,
						Parameter.LandscapeServerAddress, Parameter.LandscapeServerPort,
						Parameter.SiteUserPassword, Parameter.BackupServicePathLog,
						Parameter.BackupServicePathTarget, Parameter.BackupServicePathWorking,
						Parameter.BackupServiceBackupCompression, Parameter.BackupServiceBackupSizeLimit,
						Parameter.BackupHanaServers).anyMatch(context.parameters()::wasModified);
			default:
				return false;
			}
		}
	}
}
