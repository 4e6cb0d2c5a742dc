/*
 * Collects and checks the database schema that holds landscape directory data, on the HANA
 * connection stored in the parameters. The constructor decides when the step applies, attaches the
 * graphic panel and chains the validators. Before initialization the step carries over the older
 * name parameter, upper-cases the name and, for an upgrade, records the version of the existing
 * schema. Initialization proposes an action and a default name. Data processing upper-cases the
 * name again and recomputes the schema type and version from the chosen action, so the nested
 * validators compare fresh values with the landscape server's.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.SldDatabasePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public final class SldDatabaseStep extends DefaultInstallWizardStep {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(SldDatabaseStep.class);

	/**
	 * Shared condition that the license server node is "primary" or "secondary"; the step
	 * requirement below reuses it.
	 */
	private static final Requirement REQUIREMENT_LSNODE_PRIMARY_OR_SECONDARY = ParameterRequirement.allowingValue(Parameter.LicenseServerNode, "primary", "secondary");

	public SldDatabaseStep(InstallWizard wizard) {
		super(wizard, "installer-step-sld-database");
		
		// The step runs only in installation or reconfiguration wizards, and then only if SLD or
		// BOD_SLD is being installed or reconfigured, or if the license feature is being installed
		// or reconfigured on a primary or secondary node.
		setRequirement(Requirements.all(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION, InstallWizard.WizardPurpose.RECONFIGURATION),
				Requirements.any(
						new PurposeRequirement(FeatureKey.SLD, FeatureKey.BOD_SLD).allowing(Purpose.INSTALL, Purpose.RECONFIGURE),
						Requirements.all(
								new PurposeRequirement(FeatureKey.LICENSE).allowing(Purpose.INSTALL, Purpose.RECONFIGURE),
								REQUIREMENT_LSNODE_PRIMARY_OR_SECONDARY
						)
				)
		));
		
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SldDatabasePanel(wizard));
		
		addValidator(ParameterValidator.expectingAnyValue(Parameter.SldDatabaseAction, Translation.of("validation.sld.database.action.empty")));
		addValidator(ParameterValidator.expectingAnyValue(Parameter.SldDatabaseName, Translation.of("validation.sld.database.name.empty")));
		// The name must be one or more ASCII letters, digits or underscores, so "SLD-DATA" or an
		// empty name fails.
		addValidator(ParameterValidator.expectingMatch(Parameter.SldDatabaseName, "[a-zA-Z0-9_]+", Translation.of("validation.hana.database.SLDDATA.name.error")));
		addValidator(new LicenseServerUsabilityValidator());
		addValidator(new LandscapeInstallationTypeValidator());
		addValidator(new DatabaseTypeCompatibilityvalidator());
		addValidator(new DatabaseVersionCompatibilityValidator());
		addValidator(new SldInstallSchemaExistenceValidator());
		addValidator(new SldUpgradeSchemaExistenceValidator());
	}

	@Override
	protected void onPreInitialize() {
		ParameterAccess parameters = wizard.configuration().parameters();
		FeatureAccess features = wizard.configuration().features();
		
		// read legacy sld parameters
		readLegacyParameters();
		// make sld schema name uppercase
		makeSldSchemaNameUppercase();
		
		// read existing sld schema version
		if(features.hasPurpose(FeatureKey.SLD, Purpose.UPGRADE)) {
			// Stored with the same "%d%02d%03d" pattern as onProcessData, so the version
			// compatibility check sees one format whichever path wrote it.
			parameters.setValue(Parameter.SldDatabaseVersion, readExistingSldSchemaVersion().toString("%d%02d%03d"));
		}
	}

	@Override
	protected void onInitialize() {
		ParameterAccess parameters = wizard.configuration().parameters();		
		FeatureAccess features = wizard.configuration().features();
		
		Purpose sldPurpose = features.getPurpose(FeatureKey.SLD);
		// Any purpose other than INSTALL falls to the else branch and proposes "connect", because
		// upgrade and reconfigure validation requires the schema to exist already.
		if(sldPurpose == Purpose.INSTALL) {
			if(parameters.compare(Parameter.LandscapeInstallationType, "connect")) {
				parameters.propose(Parameter.SldDatabaseAction, "connect");
			}
			parameters.propose(Parameter.SldDatabaseAction, "create");
		} else {
			parameters.propose(Parameter.SldDatabaseAction, "connect");
		}
		// The proposed default becomes "SLDDATA" once onProcessData upper-cases it.
		parameters.propose(Parameter.SldDatabaseName, "SLDData");
	}

	@Override
	protected void onProcessData() {
		ParameterAccess parameters = wizard.configuration().parameters();
		
		// make sld schema uppercase
		makeSldSchemaNameUppercase();
		
		// update sld schema type
		parameters.setValue(Parameter.SldDatabaseType, readSldSchemaType());
		
		// update sld schema version
		parameters.setValue(Parameter.SldDatabaseVersion, readSldSchemaVersion().toString("%d%02d%03d"));
	}

	/**
	 * Proposes the name taken from Parameter.HanaSldDatabaseName, so a configuration that only
	 * sets the older parameter still names its schema.
	 */
	private void readLegacyParameters() {
		ParameterAccess parameters = wizard.configuration().parameters();		
		parameters.propose(Parameter.SldDatabaseName, Parameter.HanaSldDatabaseName);
	}
	
	/**
	 * Upper-cases the stored name in place, e.g. "SLDData" becomes "SLDDATA", so lookups and the
	 * existence validators all use one spelling.
	 */
	private void makeSldSchemaNameUppercase() {
		ParameterAccess parameters = wizard.configuration().parameters();		
		parameters.setValue(Parameter.SldDatabaseName, parameters.getValue(Parameter.SldDatabaseName).toUpperCase());
	}
	
	/**
	 * For "connect" the database is asked for the landscape type of the named schema, and the
	 * result is "" when no connection parameter can be deserialized. For "create" the result is
	 * "op" if SLD or BOD_SLD is selected and "none" otherwise. Any other action gives "none".
	 */
	private String readSldSchemaType() {
		ParameterAccess parameters = wizard.configuration().parameters();		
		FeatureAccess features = wizard.configuration().features();
		
		String schemaName = parameters.getValue(Parameter.SldDatabaseName);
		
		switch(parameters.getValue(Parameter.SldDatabaseAction)) {
		case "connect":
			return parameters
			.deserialize(Parameter.HanaDatabaseConnection, DatabaseConnection.class)
			.map(wizard.getMachine()::connect)
			.map(dbs->dbs.getLandscapeType(schemaName))
			.orElse("");
		case "create":
			if(features.isSelected(FeatureKey.SLD)) {
				return "op";
			}
			if(features.isSelected(FeatureKey.BOD_SLD)) {
				return "op";
			}
			return "none";
		default:
			return "none";
		}
	}
	
	/**
	 * "connect" reads the version from the existing schema, "create" derives it from the feature
	 * being installed, and any other action yields an empty Version.
	 */
	private Version readSldSchemaVersion() {
		ParameterAccess parameters = wizard.configuration().parameters();	
		
		switch(parameters.getValue(Parameter.SldDatabaseAction)) {
		case "connect": return readExistingSldSchemaVersion();
		case "create": return readPreparedSldSchemaVersion();
		default: return new Version();
		}
	}
	
	/**
	 * A missing connection parameter and a schema without a landscape version both give an empty
	 * Version rather than an exception.
	 */
	private Version readExistingSldSchemaVersion() {
		ParameterAccess parameters = wizard.configuration().parameters();
		String schemaName = parameters.getValue(Parameter.SldDatabaseName);
		return parameters
		.deserialize(Parameter.HanaDatabaseConnection, DatabaseConnection.class)
		.map(wizard.getMachine()::connect)
		.map(dbs->dbs.getLandscapeVersion(schemaName).orElseGet(Version::new))
		.orElseGet(Version::new);
	}
	
	/**
	 * If SLD is selected, its new version is cut with take(3). Only when SLD is not selected is
	 * BOD_SLD's new version used, cut with take(4). A feature without a new version gives an empty
	 * Version.
	 */
	private Version readPreparedSldSchemaVersion() {
		FeatureAccess features = wizard.configuration().features();
		Function<FeatureKey, Version> getNewVersion = key->features.find(key)
				.map(Feature::getVersionNew)
				.map(FeatureVersion::toVersion)
				.orElseGet(Version::new);
		
		if(features.isSelected(FeatureKey.SLD)) {
			return getNewVersion.apply(FeatureKey.SLD) .take(3);
		}
		if(features.isSelected(FeatureKey.BOD_SLD)) {
			return getNewVersion.apply(FeatureKey.BOD_SLD).take(4);
		}
		return new Version();
	}
	
	/**
	 * Base for validators that query the database. Each helper calls connect again, opening a
	 * connection per call, and treats a missing connection parameter as "schema absent" or as an
	 * empty version.
	 */
	static abstract class AbstractSldSchemaValidator extends DefaultValidator {

		protected Optional<DatabaseAccess> connect(WizardContext context) {
			return context.parameters().deserialize(Parameter.HanaDatabaseConnection, DatabaseConnection.class).map(context.targetMachine()::connect);
		}
		
		/**
		 * Same test as schemaExists, but it reads the schema name from Parameter.SldDatabaseName
		 * itself.
		 */
		protected boolean findSldSchema(WizardContext context) {
			String sldSchema = context.parameters().getValue(Parameter.SldDatabaseName);
			return connect(context).map(dbServer->dbServer.containsSchema(sldSchema)).orElse(false);
		}
		
		protected boolean schemaExists(WizardContext context, String schemaName) {
			return connect(context).map(dbServer->dbServer.containsSchema(schemaName)).orElse(false);
		}
		
		/**
		 * The outer Optional covers a missing connection and the inner one a missing version. Both
		 * collapse to an empty Version.
		 */
		protected Version getSldSchemaVersion(WizardContext context) {
			String sldSchema = context.parameters().getValue(Parameter.SldDatabaseName);
			return connect(context)
					.map(dbServer->dbServer.getLandscapeVersion(sldSchema))
					.orElse(Optional.empty()).orElseGet(Version::new);
		}
	}
	
	/**
	 * Runs when connecting to an existing schema or joining an existing landscape. The type must
	 * be non-empty and must then match the landscape server's type, e.g. "op" against "op" passes.
	 */
	static final class DatabaseTypeCompatibilityvalidator extends DefaultValidator {

		private static final TString MSG_TYPE_UNKNOWN = Translation.of("validation.landscape.database.type.unknown");
		private static final TString MSG_TYPE_INCOMPATIBLE = Translation.of("validation.landscape.database.type.incompatible");

		DatabaseTypeCompatibilityvalidator() {
			addRequirement(Requirements.any(
					ParameterRequirement.allowingValue(Parameter.SldDatabaseAction, "connect"),
					ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect")
			));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.SldDatabaseType, MSG_TYPE_UNKNOWN));
		}
		
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			ParameterAccess parameters = context.parameters();
			
			LOGGER.finest(context, "Type of SLD Server  : " + parameters.getValue(Parameter.LandscapeServerType));
			LOGGER.finest(context, "Type of SLD Database: " + parameters.getValue(Parameter.SldDatabaseType));
			
			// compare is given two parameters, so the two stored type values are checked against
			// each other, not against a literal.
			if(!parameters.compare(Parameter.LandscapeServerType, Parameter.SldDatabaseType)) throw new ValidationException(MSG_TYPE_INCOMPATIBLE); 
		}
	}
	
	static final class DatabaseVersionCompatibilityValidator extends AbstractSldSchemaValidator {

		private static final TString MSG_VERSION_UNKNOWN = Translation.of("validation.landscape.database.version.unknown");
		private static final TString MSG_VERSION_INCOMPATIBLE = Translation.of("validation.landscape.database.version.incompatible");
		
		DatabaseVersionCompatibilityValidator() {
			// Needs SLD or BOD_SLD to have a purpose, and additionally a "connect" action or a
			// "connect" landscape installation type.
			addRequirement(new PurposeRequirement(FeatureKey.SLD, FeatureKey.BOD_SLD));
			addRequirement(Requirements.any(
					ParameterRequirement.allowingValue(Parameter.SldDatabaseAction, "connect"),
					ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect")
			));
			addValidator(ParameterValidator.expectingAnyValue(Parameter.SldDatabaseVersion, MSG_VERSION_UNKNOWN));
		}
		
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			// Both keys are checked. A feature that is not found is treated as NOTHING and
			// skipped.
			validateVersion(context, FeatureKey.SLD);
			validateVersion(context, FeatureKey.BOD_SLD);
		}
		
		protected void validateVersion(WizardContext context, FeatureKey key) throws ValidationException  {
			ParameterAccess parameters = context.parameters();
			
			Purpose purpose = context.features().find(key).map(Feature::getPurpose).orElse(Purpose.NOTHING);
			
			// Keeps only digits, e.g. "10.00.170" becomes "1000170", so separators cannot cause a
			// mismatch.
			String sldServerVersion = parameters.getValue(Parameter.LandscapeServerVersion).replaceAll("[^0-9]", "");
			String sldDbVersion = parameters.getValue(Parameter.SldDatabaseVersion).replaceAll("[^0-9]", "");
			
			switch(purpose) {
			case NOTHING:
				break;
			// For an upgrade the schema version is compared with the SUPPORT feature's new and
			// installed versions, each cut to the schema version's length. If the schema version
			// has three parts, both are cut to three, and a match with either one passes.
			case UPGRADE:
				Version featureVersionNew = context.features().find(FeatureKey.SUPPORT).map(Feature::getVersionNew).orElseGet(FeatureVersion::new).toVersion();
				Version featureVersionInstalled = context.features().find(FeatureKey.SUPPORT).map(Feature::getVersionInstalled).orElseGet(FeatureVersion::new).toVersion();

				// If either SUPPORT version is missing, the upgrade fails before any comparison.
				if(featureVersionNew.isEmpty() || featureVersionInstalled.isEmpty()) {
					throw new ValidationException(Translation.getString("validation.hana.database.HA.mode.error"));
				}
				
				Version dbVersion = Version.parse(parameters.getValue(Parameter.SldDatabaseVersion)).orElseGet(Version::new);
				
				Stream.of(featureVersionNew, featureVersionInstalled)
					.map(version->version.take(dbVersion.size()))
					.filter(dbVersion::equals)
					.findFirst()
					.orElseThrow(()->new ValidationException(Translation.getString("validation.hana.database.HA.upgrade.error")));
				
				break;
			// Every purpose other than NOTHING and UPGRADE needs the digit-only server and schema
			// versions to be identical strings.
			default:
				LOGGER.finest(context, "Version of SLD Server  : " + sldServerVersion);
				LOGGER.finest(context, "Version of SLD Database: " + sldDbVersion);
				if(!sldServerVersion.equals(sldDbVersion)) throw new ValidationException(MSG_VERSION_INCOMPATIBLE);
				break;
			}
		}
	}
	
	/**
	 * Applies only when the installation wizard installs SLD or BOD_SLD. "create" fails if the
	 * schema already exists and "connect" fails if it does not. Without a usable connection the
	 * schema counts as absent, so "create" passes and "connect" fails.
	 */
	static final class SldInstallSchemaExistenceValidator extends AbstractSldSchemaValidator {

		private static final TString ERROR_SCHEMA_EXISTS = Translation.of("validation.sld.database.exists");
		private static final TString ERROR_SCHEMA_MISSING = Translation.of("validation.sld.database.missing");
		
		SldInstallSchemaExistenceValidator() {
			addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
			addRequirement(new PurposeRequirement(FeatureKey.SLD, FeatureKey.BOD_SLD).allowing(Purpose.INSTALL));
		}
		
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			String sldSchema = context.parameters().getValue(Parameter.SldDatabaseName);
			boolean sldSchemaExists = schemaExists(context, sldSchema);
			
			switch(context.parameters().getValue(Parameter.SldDatabaseAction)) {
			case "create":
				if(sldSchemaExists) throw new ValidationException(ERROR_SCHEMA_EXISTS.format(sldSchema));
				break;
			case "connect":
				if(!sldSchemaExists) throw new ValidationException(ERROR_SCHEMA_MISSING.format(sldSchema));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * For an upgrade or reconfiguration of SLD or BOD_SLD in the installation wizard, the named
	 * schema must exist. A missing connection parameter also counts as missing.
	 */
	static final class SldUpgradeSchemaExistenceValidator extends AbstractSldSchemaValidator {
		SldUpgradeSchemaExistenceValidator() {
			addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
			addRequirement(new PurposeRequirement(FeatureKey.SLD, FeatureKey.BOD_SLD).allowing(Purpose.UPGRADE, Purpose.RECONFIGURE));
		}
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			String schemaName = context.parameters().getValue(Parameter.SldDatabaseName);
			if(!findSldSchema(context)) throw new ValidationException(Translation.of("validation.hana.database.existence").format(schemaName));
		}
	}
	
	/**
	 * Applies when the license feature has a purpose, SLD is not selected and the node is primary
	 * or secondary. Such a setup may only connect to an existing schema, so "create" is rejected.
	 */
	static final class LicenseServerUsabilityValidator extends DefaultValidator {

		LicenseServerUsabilityValidator() {
			addRequirement(Requirements.all(
					new PurposeRequirement(FeatureKey.LICENSE),
					new SelectionRequirement(FeatureKey.SLD).allowing(Selection.NONE),
					ParameterRequirement.allowingValue(Parameter.LicenseServerNode, "primary", "secondary")
			));
		}
		
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			switch(context.parameters().getValue(Parameter.SldDatabaseAction)) {
			case "create": throw new ValidationException("License Server requires existing SLD database.");
			default: break;
			}
		}
	}
	
	/**
	 * The requirement holds the whole forbidden combination (installing SLD, joining an existing
	 * landscape, creating a schema), so onValidate fails whenever the validator runs at all.
	 */
	static final class LandscapeInstallationTypeValidator extends DefaultValidator {

		LandscapeInstallationTypeValidator() {
			addRequirement(Requirements.all(
					new PurposeRequirement(FeatureKey.SLD).allowing(Purpose.INSTALL),
					ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "connect"),
					ParameterRequirement.allowingValue(Parameter.SldDatabaseAction, "create")
			));
		}
		
		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			throw new ValidationException("New database cannot be created for existing System Landscape Directory.");
		}
	}
	
}
