/*
 * Builds a database landscape job from the selected features and starts it. onInitialize keeps
 * selected features with an install, reinstall or upgrade purpose and picks one job type for all
 * of them. It turns each common, demo or company database feature into a Component with its own
 * configuration text. That text is either a block of exported parameters (a HANA server is set and
 * the job is not an upgrade) or a UTF-16 SWParamsConfig document from createConfig plus a per-kind
 * setup callback. The finished list goes to landscapeExecution.jobStart.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.DBServerType;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.data.SWParamsConfig;
import com.sap.businessone.installer.machine.access.database.SqlGrammar;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.information.FinishWebPanel;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.ILandscapeExecution.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * This step is responsible for creating configuration file for the landscape job depending on selected database component.
 */
public final class DatabasesConfigFileStep extends DefaultInstallWizardStep {

	private final ILandscapeExecution landscapeExecution;
	
	/**
	 * Both lists are filled only by onInitialize. components stays null when no selected feature
	 * qualifies.
	 */
	private List<Feature> features;
	private List<Component> components;

	public DatabasesConfigFileStep(InstallWizard wizard, ILandscapeExecution landscapeExecution) {
		super(wizard, "web-step-database-config-file");
		this.landscapeExecution = landscapeExecution;
		setCollector(InstallWizard.WizardMode.WEB, () -> new FinishWebPanel(wizard));
	}

	@Override
	protected void onInitialize() {

		ParameterAccess parameters = wizard.configuration().parameters();

		features = wizard.configuration().features().getSelectedFeatures().stream()
				.filter(candidate -> candidate.hasPurpose(Purpose.INSTALL, Purpose.REINSTALL, Purpose.UPGRADE))
				.collect(Collectors.toList());
		
		// With nothing to deploy or upgrade, no job is started.
		if (features.isEmpty()) {
			return;
		}

		// One upgrade or reinstall feature makes the whole job UPGRADEDBS, so DEPLOYDBS needs
		// every kept feature to be a plain install. For example, INSTALL plus REINSTALL gives
		// UPGRADEDBS.
		String jobType = features.stream().map(Feature::getPurpose).anyMatch(Purpose.UPGRADE::equals)
				|| features.stream().map(Feature::getPurpose).anyMatch(Purpose.REINSTALL::equals) ? "UPGRADEDBS"
						: "DEPLOYDBS";

		components = new ArrayList<>();
		// The demo and company branches share this counter, so their ids never collide. Demo,
		// company, demo yields DEMODB0, COMPANYDB1, DEMODB2.
		int dbCounter = 0;

		LandscapeData data = wizard.configuration().parameters().unmarshal(Parameter.Landscape, LandscapeData.class);
		// An empty string here tells the loop to build a marshalled SWParamsConfig for each
		// feature instead of reusing the shared properties text.
		String installPropertiesFile = !parameters.isEmpty(Parameter.HanaDatabaseServer) && !"UPGRADEDBS".equals(jobType) ? createInstallerConfig(parameters) : "";

		for (Feature feature : features) {
			String fKey = feature.getKey();
			String fName = feature.getName();
			String fPurpose = feature.getPurpose().toString();
			if (fKey.startsWith(FeatureKey.SERVER_COMMON_DB.getKey())) {
				// In properties mode each component gets the shared block plus its own
				// SelectedFeatures=<key> line. This is why createInstallerConfig leaves that
				// parameter out.
				String cfg = installPropertiesFile.isEmpty() ? createConfigForCommon(feature, data): String.format("%s%n%s=%s", installPropertiesFile, Parameter.SelectedFeatures, fKey);
				components.add(new Component("COMMONDB", fName, Collections.emptyList(), cfg, fPurpose));
				// Skips the demo and company prefix checks for a common feature.
				continue;
			}
			if (fKey.startsWith(FeatureKey.SERVER_DEMO_DB.getKey())) {
				// COMMONDB becomes a dependency only if the common feature came earlier in the
				// feature list. A common feature listed later is not depended on.
				List<String> dependecies = components.stream().map(ILandscapeExecution.Component::getId)
						.filter(id -> "COMMONDB".equalsIgnoreCase(id)).collect(Collectors.toList());
				String cfg = installPropertiesFile.isEmpty() ? createConfigForDemo(feature, data): String.format("%s%n%s=%s", installPropertiesFile, Parameter.SelectedFeatures, fKey);
				components.add(new Component("DEMODB" + dbCounter++, fName, dependecies, cfg, fPurpose));
			}
			if (fKey.startsWith(FeatureKey.SERVER_COMPANY_DB.getKey())) {
				List<String> dependecies = components.stream().map(ILandscapeExecution.Component::getId)
						.filter(id -> "COMMONDB".equalsIgnoreCase(id)).collect(Collectors.toList());
				String cfg = installPropertiesFile.isEmpty() ? createConfigForCompany(feature, data) : String.format("%s%n%s=%s", installPropertiesFile, Parameter.SelectedFeatures, fKey);
				components.add(new Component("COMPANYDB" + dbCounter++, fName, dependecies, cfg, fPurpose));
			}
		}

		// Called once per initialization with every component collected above.
		landscapeExecution.jobStart(jobType, components);

	}
	
	/**
	 * Sets two Samba-related parameters to true on the shared parameters before exporting, so both
	 * appear in the output and stay set afterwards. The result is one name=value line per exported
	 * parameter that has a value, joined with \n.
	 */
	private String createInstallerConfig(ParameterAccess parameters) {
		parameters.setValue(Parameter.B1SetAutostartForSamba, true);
		parameters.setValue(Parameter.B1ServerSharedFolderOverwrite, true);
		return Parameter.stream()
				.filter(parameters::hasValue)
				.filter(p -> !Parameter.SelectedFeatures.equals(p))
				.filter(Parameter::isExported)
				.map(p -> parameters.toString("%s=%s", p.toString(), p))
				.collect(Collectors.joining("\n"));
	}
	
	/**
	 * Fills the fields common to every database kind first and calls setup last, so the callback
	 * can add or overwrite settings before the object is marshalled.
	 */
	private String createConfig(LandscapeData data, Consumer<SWParamsConfig> setup) {

		ParameterAccess parameters = wizard.configuration().parameters();
		OptionsAccess options = wizard.configuration().options();

		SWParamsConfig result = new SWParamsConfig();

		LandscapeData.LandscapeConnection sld = data.getLandscape();

		// Verification runs produce Test; every other wizard purpose produces Upgrade.
		result.setUpgradeActionType(options.is(InstallWizard.WizardPurpose.VERIFICATION) ? "Test" : "Upgrade");

		result.setVersion("");
		result.setLicenseServer(sld.address(), sld.port(), sld.user(), sld.password());
		result.setFlowControl(false);
		result.setLogVerboselyChannel("SetupWizard");

		// HANA passes the server as host:port, and every other server type uses the MSSQL
		// parameters. With no selected server, no database server is written.
		data.getSelectedDatabaseServer().ifPresent(dbServer -> {
			switch (dbServer.type()) {
			case HANA:
				result.setB1DbServer(dbServer.type(),
						parameters.toString("%s:%s", Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort),
						parameters.getValue(Parameter.HanaDatabaseUserID),
						parameters.getValue(Parameter.HanaDatabasePassword));
				break;

			default:
				result.setB1DbServer(dbServer.type(),
						parameters.getValue(Parameter.MssqlDatabaseServer),
						parameters.getValue(Parameter.MssqlDatabaseUserID),
						parameters.getValue(Parameter.MssqlDatabasePassword));
				break;
			}

		});

		setup.accept(result);

		return InstallerUtils.marshal(result, "UTF-16", true, false);

	}

	private String createConfigForCommon(Feature feature, LandscapeData data) {
		// When there is no selected server or the feature has no database, the callback adds
		// nothing and only the common fields are marshalled.
		return createConfig(data, config -> data.getSelectedDatabaseServer().ifPresent(dbServer -> {
			SqlGrammar grammar = dbServer.type() == DBServerType.HANA ? SqlGrammar.HANA : SqlGrammar.MSSQL;
			feature.getDatabase().ifPresent(dtb -> {

				ParameterAccess parameters = wizard.configuration().parameters();

				config.setServerComponentsFeatures("CommonDB", true);
				// Any property value other than a case-insensitive "true", including a missing
				// one, gives false.
				boolean backupRequired = Boolean.parseBoolean(dtb.getProperty("property-database-backup"));
				config.setCommonFeature(dtb.getSchema(grammar), dtb.getSchemaName(), true, backupRequired);
				config.setDbBackupLocation(parameters.getValue(Parameter.DatabaseBackupLocation), false);

			});

		}));
	}

	/**
	 * Unlike the common and company variants, only the schema is passed, with no schema name or
	 * backup flag.
	 */
	private String createConfigForDemo(Feature feature, LandscapeData data) {
		return createConfig(data, config -> data.getSelectedDatabaseServer().ifPresent(dbServer -> {

			SqlGrammar grammar = dbServer.type() == DBServerType.HANA ? SqlGrammar.HANA : SqlGrammar.MSSQL;
			feature.getDatabase().ifPresent(dtb -> {

				ParameterAccess parameters = wizard.configuration().parameters();
				config.setServerComponentsFeatures("DemoDBs", true);
				config.setDemoDatabase(feature.getDatabase().get().getSchema(grammar));
				config.setDbBackupLocation(parameters.getValue(Parameter.DatabaseBackupLocation), false);

			});

		}));

	}

	/**
	 * The backup choice comes from the DatabaseBackupOption parameter, not from a database
	 * property as in createConfigForCommon.
	 */
	private String createConfigForCompany(Feature feature, LandscapeData data) {
		return createConfig(data, config -> data.getSelectedDatabaseServer().ifPresent(dbServer -> {

			SqlGrammar grammar = dbServer.type() == DBServerType.HANA ? SqlGrammar.HANA : SqlGrammar.MSSQL;
			feature.getDatabase().ifPresent(dtb -> {

				ParameterAccess parameters = wizard.configuration().parameters();

				config.setServerComponentsFeatures("Databases", true);
				config.setCompanyDatabase(dtb.getSchema(grammar), dtb.getSchemaName(), true,
						parameters.asBoolean(Parameter.DatabaseBackupOption), false, false, "");
				config.setDbBackupLocation(parameters.getValue(Parameter.DatabaseBackupLocation), false);
			});
		}));
	}

}
