/*
 * Prepares the shared-folder step of the wizard. On initialize it fills the local and network
 * paths of the shared folder and its log folder from the installation folder and local network
 * address. When the server share feature is not being installed, it also reads the path stored in
 * the common database and can probe every path, storing each result as a check parameter. Local
 * paths are probed with ls and network paths with an anonymous smbclient share listing, and
 * network results are cached per path in accessOpt for one initialization. A nested validator
 * shows an informational message during uninstallation when deleting the folder is requested.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.QueryResult;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.SharedFolderInfoPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedFolderInfoStep extends DefaultInstallWizardStep {

	/**
	 * Reads at most one stored shared-folder path from the common schema, so
	 * getShareFolderFromCommon can tell a missing row apart from a row whose value is empty.
	 */
	private static final String SQL_SBOCOMMON_SHR_PATH = "select top 1 \"ShrPath\" from SBOCOMMON.SINF";

	private static final String B1S_SHR_FOLDER_NAME = "B1_SHF";

	private static final String B1S_SHR_LOG_FOLDER_NAME = "B1_LOG";

	/**
	 * Caches network probe results keyed by the exact path string, so a path that appears twice is
	 * probed only once per initialization.
	 */
	private final Map<String, Boolean> accessOpt = new HashMap<>();

	public SharedFolderInfoStep(InstallWizard wizard) {
		super(wizard, "installer-step-shared-folder-info");

		// The step is shown only when the server share feature has full selection and the
		// landscape server type parameter equals "op".
		setRequirement(Requirements.all(new SelectionRequirement(FeatureKey.SERVER_SHARE).allowing(Selection.FULL),
				ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "op")));

		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SharedFolderInfoPanel(wizard));

		this.addValidator(new DeleteSHRFolderValidator());
	}

	@Override
	protected final void onInitialize() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		final FeatureAccess features = wizard.configuration().features();

		// Clearing the cache first makes each new initialization probe the shares again instead of
		// reusing results from an earlier pass.
		accessOpt.clear();

		// With an installation folder value of /opt/inst, the pattern yields /opt/inst/B1_SHF.
		parameters.setValue(Parameter.SHRInfoLocalPath,
				parameters.toString("%s/%s", Parameter.InstallationFolder, B1S_SHR_FOLDER_NAME));
		parameters.setValue(Parameter.SHRInfoNetworkPath, createB1SHRNetworkPath());

		parameters.setValue(Parameter.SHRInfoLocalLogPath,
				parameters.toString("%s/%s", Parameter.InstallationFolder, B1S_SHR_LOG_FOLDER_NAME));
		// The Java literal produces two backslashes, the host, one backslash and the name, so a
		// host value of srv gives \\srv\B1_LOG.
		parameters.setValue(Parameter.SHRInfoNetworkLogPath,
				parameters.toString("\\\\%s\\%s", Parameter.LocalNetworkAddress, B1S_SHR_LOG_FOLDER_NAME));

		// The common path and all five check flags are set only for an existing share; for a fresh
		// install this method leaves them untouched.
		if (!features.hasPurpose(FeatureKey.SERVER_SHARE, Purpose.INSTALL)) {

			parameters.setValue(Parameter.SHRInfoCommonPath, getShareFolderFromCommon());
			// Probing, which runs shell commands, happens only when DoAccessibilityCheck is true.
			if (parameters.asBoolean(Parameter.DoAccessibilityCheck)) {
				parameters.setValue(Parameter.SHRInfoLocalPathCheck,
						isLocalFolderAccessible(parameters.getValue(Parameter.SHRInfoLocalPath)));
				parameters.setValue(Parameter.SHRInfoNetworkPathCheck,
						isNetworkFolderAccessible(parameters.getValue(Parameter.SHRInfoNetworkPath)));
				parameters.setValue(Parameter.SHRInfoLocalLogPathCheck,
						isLocalFolderAccessible(parameters.getValue(Parameter.SHRInfoLocalLogPath)));
				parameters.setValue(Parameter.SHRInfoNetworkLogPathCheck,
						isNetworkFolderAccessible(parameters.getValue(Parameter.SHRInfoNetworkLogPath)));
				// The common path may hold a translated message instead of a path, and it still
				// goes through the same pattern check as any other path.
				parameters.setValue(Parameter.SHRInfoCommonPathCheck,
						isNetworkFolderAccessible(parameters.getValue(Parameter.SHRInfoCommonPath)));
			}
		}
	}

	private String getShareFolderFromCommon() {
		final ParameterAccess parameters = wizard.configuration().parameters();

		// A missing or unreadable connection parameter throws IllegalStateException, which aborts
		// initialization.
		final DatabaseAccess dbServer = parameters.deserialize(Parameter.HanaDatabaseConnection,
				DatabaseConnection.class).map(getMachine()::connect).orElseThrow(IllegalStateException::new);

		final List<QueryResult> results = QueryResult.parse(dbServer.executeQuery(SQL_SBOCOMMON_SHR_PATH));
		// If there are no rows, value falls back to "", but the isEmpty check on results below
		// still picks the no-common message first.
		final String value = results.stream().findFirst().map(QueryResult::getValue).orElse("");

		if (results.isEmpty()) {
			return Translation.of("SharedFolderInfoPanel.path.noCommon").toString();
		} else if (value.isEmpty()) {
			return Translation.of("SharedFolderInfoPanel.path.noValue").toString();
		}

		// Each pair of backslashes becomes one, so a stored value of \\\\srv\\share is returned as
		// \\srv\share.
		return value.replace("\\\\", "\\");
	}

	private String createB1SHRNetworkPath() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		return parameters.toString("\\\\%s\\%s", Parameter.LocalNetworkAddress, B1S_SHR_FOLDER_NAME);
	}

	private boolean isLocalFolderAccessible(String path) {
		final FeatureAccess features = wizard.configuration().features();

		// This repeats the guard already in onInitialize: nothing is probed while the share is
		// being installed, and the answer is false.
		if (features.hasPurpose(FeatureKey.SERVER_SHARE, Purpose.INSTALL)) {
			return false;
		}

		// The folder counts as accessible only when ls exits with code 0.
		final ReturnValue result = getMachine().accessShell().execute("ls", path);

		return result.hasCode(0);
	}

	private boolean isNetworkFolderAccessible(String path) {
		final FeatureAccess features = wizard.context().features();

		if (features.hasPurpose(FeatureKey.SERVER_SHARE, Purpose.INSTALL)) {
			return false;
		}
		if (accessOpt.containsKey(path)) {
			return accessOpt.get(path);
		}

		// The pattern needs one or more backslashes, a host segment, more backslashes and a folder
		// segment, and ignores the rest: for \\srv\B1_SHF\sub it gives srv and B1_SHF. Input that
		// doesn't match is reported as false and no command is run.
		Pattern pattern = Pattern.compile("\\\\+([^\\\\]+)\\\\+([^\\\\]+).*");
		Matcher matcher = pattern.matcher(path);
		if (matcher.find()) {
			// single quotes are escaped so the values stay inside the quoted shell arguments
			String machine = matcher.group(1).replace("'", "'\\''");
			String folder = matcher.group(2).replace("'", "'\\''");

			// sh returns the exit status of the last command in a pipeline, so code 0 means grep
			// found the folder name somewhere in the share listing that smbclient fetched without
			// a password.
			ReturnValue result = getMachine().accessShell().execute("/bin/sh", "-c",
					String.format("smbclient -L '%s' -N | grep '%s'", machine, folder));
			accessOpt.put(path, result.hasCode(0));
			return result.hasCode(0);
		} else {
			return false;
		}
	}

	/**
	 * Applies only during uninstallation when DeleteB1SHR is "true"; it then always raises an
	 * INFO-severity exception so the deletion notice reaches the user.
	 */
	final static class DeleteSHRFolderValidator extends DefaultValidator {

		DeleteSHRFolderValidator() {
			addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.UNINSTALLATION));
			addRequirement(ParameterRequirement.allowingValue(Parameter.DeleteB1SHR, "true"));
		}

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {
			throw new ValidationException(ValidationException.Severity.INFO,
					Translation.of("SharedFolderInfoStep.deletefolder.info"));
		}
	}
}
