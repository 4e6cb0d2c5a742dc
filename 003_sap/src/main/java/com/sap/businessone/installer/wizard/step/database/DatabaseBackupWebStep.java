/*
 * Decides whether the installer shows a database backup page and checks what the user enters on
 * it. The step applies only during installation, and only when some feature in the context has a
 * database whose backup property is true. On initialization it seeds the backup option's default,
 * depending on whether a HANA or an MSSQL server is configured. Validation first demands that an
 * option is chosen. It then runs whichever nested validator's requirements fit: a local folder
 * path, checked by creating it through the MSSQL server, or a network share, checked through the
 * target machine's filesystem.
 */
package com.sap.businessone.installer.wizard.step.database;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.database.DatabaseBackupWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.Optional;

public final class DatabaseBackupWebStep extends DefaultInstallWizardStep {
	
	public DatabaseBackupWebStep(InstallWizard wizard) {
		super(wizard, "web-step-database-backup");

		// Both parts must hold: the wizard runs for installation, and BackupSelectedRequirement
		// finds a database that asks for a backup.
		setRequirement(Requirements.all(
			WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
			new BackupSelectedRequirement()
		));

		setCollector(InstallWizard.WizardMode.WEB, () -> new DatabaseBackupWebPanel(wizard) );

		// Added ahead of the two location validators, which carry their own requirements and apply
		// only for the option values folder and network.
		addValidator(ParameterValidator.expectingAnyValue(
			Parameter.DatabaseBackupOption, TString.exact("No option was selected") ));
		addValidator(new FilesystemLocationValidator());
		addValidator(new NetworkLocationValidator());
	}

	@Override
	protected void onInitialize() {
		ParameterAccess parameters = wizard.configuration().parameters();
		// HANA is tested first, so if both server parameters hold values the HANA branch wins;
		// with neither set, the option keeps whatever it had.
		if ( parameters.hasValue(Parameter.HanaDatabaseServer) )
			parameters.setDefaultValue(Parameter.DatabaseBackupOption);
		else if ( parameters.hasValue(Parameter.MssqlDatabaseServer) )
			parameters.proposeDefaultValue(Parameter.DatabaseBackupOption);
	}


	static final class BackupSelectedRequirement implements Requirement {

		@Override
		public boolean evaluate(WizardContext context) {
			// Features are filtered by hasDatabase before Optional::get, so get only sees present
			// databases. parseBoolean turns a missing property into false and accepts true in any
			// letter case, so one database with the property set to true is enough.
			return context
				.features().stream()
				.filter(Feature::hasDatabase)
				.map(Feature::getDatabase)
				.map(Optional::get)
				.map(dtb -> dtb.getProperty("property-database-backup"))
				.anyMatch(Boolean::parseBoolean);
		}

	}

	static class FilesystemLocationValidator extends DefaultValidator {

		/**
		 * Applies only when an MSSQL server is set and the option is folder. The pattern wants a
		 * word character, a colon and a backslash, so D:\Backups passes while D:Backups or
		 * \\host\share fails.
		 */
		FilesystemLocationValidator() {
			addRequirement(ParameterRequirement.allowingAnyValue(Parameter.MssqlDatabaseServer));
			addRequirement(ParameterRequirement.allowingValue(Parameter.DatabaseBackupOption, "folder"));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.DatabaseBackupLocation, TString.exact("No location was provided")));
			addValidator(ParameterValidator.expectingMatch(Parameter.DatabaseBackupLocation, "\\w:\\\\.*", TString.exact("Invalid location")));
		}

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			ParameterAccess params = context.parameters();
			String location = params.getValue(Parameter.DatabaseBackupLocation);
			// Quotes are doubled so the location stays a single T-SQL string literal
			String escapedLocation = location == null ? "" : location.replace("'", "''");
			// xp_create_subdir makes the folder on the database server itself, so the path is
			// judged from the server's side and exists afterwards; for D:\It's the statement reads
			// master..xp_create_subdir 'D:\It''s'.
			ReturnValue result = context
				.targetMachine()
				.connect(getMssqlDataSource(params))
				.executeStatement(String.format("master..xp_create_subdir '%s'", escapedLocation));
			// Any non-zero return code, whatever its cause, is reported with this one message.
			if ( ! result.hasCode(0) )
				throw new ValidationException("Invalid backup location!");
		}
		
		private DatabaseConnection getMssqlDataSource(ParameterAccess pa) {
			return DatabaseConnection
				.setLocation(pa.getValue(Parameter.MssqlDatabaseServer))
				.setCredentials(pa.getValue(Parameter.MssqlDatabaseUserID), pa.getValue(Parameter.MssqlDatabasePassword))
				.setCredentials(pa.asBoolean(Parameter.MssqlDatabaseTrustedConnection))
				.create();
		}

	}

	static class NetworkLocationValidator extends DefaultValidator {

		/**
		 * Applies when an MSSQL server is set and the option is network. The pattern needs two
		 * leading backslashes and one more backslash later, so \\host\share passes and \\host
		 * alone fails.
		 */
		NetworkLocationValidator() {
			addRequirement(ParameterRequirement.allowingAnyValue(Parameter.MssqlDatabaseServer));
			addRequirement(ParameterRequirement.allowingValue(Parameter.DatabaseBackupOption, "network"));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.DatabaseBackupLocation, TString.exact("No location was provided")));
			addValidator(ParameterValidator.expectingMatch(Parameter.DatabaseBackupLocation, "[\\\\]{2}.*[\\\\].*", TString.exact("Invalid location")));
		}

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			String location = context.parameters().getValue(Parameter.DatabaseBackupLocation);
			FilesystemAccess filesystem = context.targetMachine().accessFilesystem();
			// Existence is tested before the directory check, so a missing path and a path to a
			// file get different messages.
			if ( !filesystem.exists(location) )
				throw new ValidationException("Location doesn't exist");
			if ( !filesystem.isDirectory(location) )
				throw new ValidationException("Location is not directory");
		}

	}

}
