/*
 * Prepares company database features for an upgrade from the landscape data stored in the
 * parameters, and checks that the working share holds SQLTool.jar. Initialization first adds one
 * feature per company database under the company database node. It then gives each feature that
 * has a database a no-op upgrade action, the repository's available version and, where none is
 * set, a current version looked up by schema name. Finally it reselects the selected features. The
 * helper methods all read the one LandscapeData instance that onInitialize unmarshals.
 */
package com.sap.businessone.installer.wizard.step.database;

import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.DBFeature;
import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.InstallPhase;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

public final class DatabaseDetectionWebStep extends DefaultInstallWizardStep {
	/**
	 * Matches a repository version with a dot after the third digit, such as 100.190 followed by
	 * anything; when the text does not match, onInitialize falls back to a Version from its
	 * no-argument constructor.
	 */
	private static final Pattern REGEX_DB_VERSION = Pattern.compile("(\\d)(\\d{2})[.](\\d{3}).*");

	public DatabaseDetectionWebStep(InstallWizard wizard) {
		super(wizard, "installer-step-database-detection-windows");
		addValidator(new FileExistenceValidator());
	}

	@Override
	protected void onInitialize() {
		FeatureAccess features = wizard.configuration().features();
		LandscapeData data = wizard.configuration().parameters().unmarshal(Parameter.Landscape, LandscapeData.class);
		// Runs before the stream below, so newly created company features also get the upgrade
		// action and their versions.
		createFeaturesForCompanyDatabases(features, data);
		Version availableVersion = Version.parse(data.getSoftwareRepositoryVersion(), REGEX_DB_VERSION).orElseGet(Version::new);
		// peek attaches the action to each feature with a database before it is mapped to that
		// database; the hasDatabase filter is what keeps Optional::get from meeting an empty
		// value.
		features.stream()
			.filter(Feature::hasDatabase)
			.peek(feature -> feature.addAction(InstallPhase.UPGRADE, new DummyUpgradeAction()))
			.map(Feature::getDatabase)
			.map(Optional::get)
			.forEach(database -> {
				database.setAvailableVersion(availableVersion);
				updateCurrentVersion(database, data);
			});
		// Toggle the selection of already selected features off and on again
		features.stream()
			.filter(Feature::isSelected)
			.forEach(feature -> {
				// The toggle runs after the version loop, so reselection happens with every
				// database already updated.
				feature.setSelection(false);
				feature.setSelection(true);
			});
	}
	
	private void updateCurrentVersion(Database database, LandscapeData data) {
		// A current version that is already set, for example by createDatabase, is kept; only
		// databases without one are looked up.
		if ( ! database.getCurrentVersion().isEmpty() )
			return;
		// The HANA server parameter picks the grammar, and the grammar changes the schema name
		// compared below.
		SqlGrammar grammar = wizard.configuration().parameters().hasValue(Parameter.HanaDatabaseServer) ? SqlGrammar.HANA : SqlGrammar.MSSQL;
		List<LandscapeData.CompanyDatabase> databases = data.getSelectedDatabaseServer()
			.map(LandscapeData.DatabaseServer::databases)
			.orElse(Collections.emptyList());
		// The first company database whose name equals the schema, ignoring case, supplies the
		// version; with no match the result is an empty string, which cannot match the pattern
		// below.
		String strVersion = databases.stream()
			.filter(cdb -> cdb.name().equalsIgnoreCase(database.getSchema(grammar)))
			.map(LandscapeData.CompanyDatabase::version)
			.findFirst()
			.orElse("");
		// Unlike REGEX_DB_VERSION this pattern has no dot, so it reads text such as 1000190; the
		// current version is set only when parse yields a value.
		Version.parse(strVersion, Pattern.compile("(\\d)(\\d{2})(\\d{3})") ).ifPresent(database::setCurrentVersion);
	}

	private void createFeaturesForCompanyDatabases(FeatureAccess features, LandscapeData data) {
		features
			.find(FeatureKey.SERVER_COMPANY_DB)
			.ifPresent(companies -> {
				// A node that already has children is left alone, so running initialization again
				// adds no duplicate features.
				if ( companies.hasChildren() )
					return;
				List<LandscapeData.CompanyDatabase> databases = data.getSelectedDatabaseServer()
					.map(LandscapeData.DatabaseServer::databases)
					.orElse(Collections.emptyList());
				// Entries without a version are skipped. Names such as SBOCOMMON or SBO_COMMON, in
				// any case, are skipped too, because the pattern allows one optional character
				// between SBO and COMMON.
				databases.stream()
					.filter(db -> !db.version().isEmpty())
					.filter(db -> !db.name().toUpperCase().matches("SBO.?COMMON"))
					.map(this::createFeature)
					.forEach(companies::add);
			});
	}
	
	private Feature createFeature(LandscapeData.CompanyDatabase companyDb) {
		String baseKey = FeatureKey.SERVER_COMPANY_DB.getKey();
		// The key joins the company database base key and the database name with #, so a database
		// named COMPANY1 gets the base key followed by #COMPANY1 and each company has its own key.
		Feature result = new DBFeature(wizard, baseKey + "#" + companyDb.name());
		result.setName(companyDb.description());
		result.setDatabase(createDatabase(companyDb));
		// Every Purpose value is allowed, so the feature is not tied to a single wizard purpose.
		result.allowPurpose(Purpose.values());
		return result;
	}

	private Database createDatabase(LandscapeData.CompanyDatabase companyDb) {
		Database result = new Database(companyDb.name(), companyDb.description());
		// Uses the same dotless pattern as updateCurrentVersion; text that does not match leaves
		// the database without a current version.
		Version.parse(companyDb.version(), Pattern.compile("(\\d)(\\d{2})(\\d{3})") ).ifPresent(result::setCurrentVersion);	
		result.setProperty("property-database-locale", companyDb.localization());
		return result;
	}


	// Upgrade action that does nothing and always reports itself as skipped
	static final class DummyUpgradeAction extends AbstractInstallerAction {

		@Override
		protected AbstractAction.ActionProcessingStatus onExecute(WizardContext context) {
			return AbstractAction.ActionProcessingStatus.SKIPPED;
		}
	}

	private static final class FileExistenceValidator extends DefaultValidator {

		private static final TString NOSLQTOOL = Translation.of("validation.dbupgradedeploy.sqltool.missing");
		
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			FilesystemAccess filesystem = context.targetMachine().accessFilesystem();
			String workingShare = context.getRepositoryManager().getAccessPath(RepositoryManager.ShareType.WORKING_SHARE);
			// The jar is looked for directly in the working share, joined with the target
			// machine's own path separator.
			if ( ! filesystem.exists(  workingShare + filesystem.separator() + "SQLTool.jar") )
				throw new ValidationException(NOSLQTOOL);
		}
	}

}
