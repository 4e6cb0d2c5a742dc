/*
 * Prepares a Windows target for a web installation by pointing three share aliases at their hosts
 * in the hosts file, then mounting each share and checking that it can be listed. onProcessData
 * handles the working, software and logs shares in two passes. First, updateShare resolves the
 * host IP, replaces the alias line in the hosts file and records a UNC access path. Then
 * mountShare mounts that path and runs a directory listing. Any failing step stores an Error in
 * the shared StepErrorValidator and throws IllegalStateException, which stops the remaining
 * shares; validation later turns the stored Error into a translated ValidationException.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.RepositoryManager.ShareType;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Arrays;
import java.util.Optional;

public final class SharePreparationWindowsStep extends DefaultInstallWizardStep {
	private static final WizardLogger LOGGER = LoggerFactory.getLogger(SharePreparationWindowsStep.class);

	/**
	 * Absolute path edited in place by both the removal and the append commands, which run through
	 * the shell of wizard.getMachine().
	 */
	private static final String HOSTS_FILE = "C:\\Windows\\System32\\drivers\\etc\\hosts";
	/**
	 * Carries the first failure from onProcessData into validation; the constructor registers it
	 * as this step's validator.
	 */
	private final StepErrorValidator stepErrorValidator = new StepErrorValidator();

	public SharePreparationWindowsStep(final InstallWizard wizard) {
		super(wizard, "bootstrap-prepare-share-windows");

		// The step runs only for web-mode installations whose bootstrap target type is Windows.
		setRequirement(Requirements.all(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
				WizardRequirement.allowing(InstallWizard.WizardMode.WEB),
				ParameterRequirement.allowingValue(Parameter.BootstrapRemoteMachineType, "Windows")
		));
		
		addValidator(stepErrorValidator);
	}
	
	@Override
	protected void onInitialize() {
		// Resets the stored error on each initialization, so a failure from an earlier pass does
		// not fail validation again.
		stepErrorValidator.clear();
	}

	@Override
	protected void onProcessData() {
		try {
			// All three aliases must be written and their access paths set before the env variable
			// below reads the working-share path and before any mount uses them.
			updateShare(ShareType.WORKING_SHARE);
			updateShare(ShareType.SOFTWARE);
			updateShare(ShareType.LOGS);

			// Exposes the working share's UNC path, e.g. \\A\S for alias A and share S, to later
			// shell commands as INSTALL_SCRIPT_TEMP_DIR.
			wizard.getMachine().accessShell().setEnv(
				"INSTALL_SCRIPT_TEMP_DIR",
				wizard.getRepositoryManager().getAccessPath(ShareType.WORKING_SHARE));
				
			mountShare(ShareType.WORKING_SHARE);
			mountShare(ShareType.SOFTWARE);
			mountShare(ShareType.LOGS);
		}
		catch(IllegalStateException ex) {
			LOGGER.severe(wizard , ex.getMessage());
			
			wizard.getMachine().accessShell().disconnect();
		}
	}

	private void updateShare(final ShareType shareType) {
		final SharedFolder folder = wizard.getRepositoryManager().getSharedFolder(shareType);
		
		// A missing share definition is stored as OTHER_ERROR, which the validator maps to its
		// default message.
		if(folder == null) {
			stepErrorValidator.set(Error.OTHER_ERROR);
			throw new IllegalStateException("Share " + shareType.toString() + " is not defined (null)");
		}

		// ping yields the resolved IP, or empty when the host cannot be resolved or reached; the
		// IP, not the host name, goes into the hosts file.
		final Optional<String> hostIP = wizard.getMachine().accessSystem().ping(folder.getHost());
		if( !hostIP.isPresent()) {
			stepErrorValidator.set(Error.OTHER_ERROR);
			throw new IllegalStateException(String.format("Unable to determine IP address from " + folder.getHost()));
		}
		
		// Removing old alias lines first keeps a single entry per alias when the step runs again.
		removeShareFromHosts(shareType.getAlias());
		addShareToHosts(hostIP.get(), shareType.getAlias());
		
		// Java's "\\\\" is two backslashes, so alias A and share name S give the UNC path \\A\S,
		// which resolves through the hosts entry just written.
		wizard.getRepositoryManager().setAccessPath(folder, "\\\\" + shareType.getAlias() + "\\" + folder.getShareName());
	}
	
	// Rewrites the hosts file without the lines that contain the alias
	private void removeShareFromHosts(final String hostAlias) {
		// findstr /v writes the lines that do not contain the alias to out.txt in the shell's
		// current directory, and move replaces the hosts file only if that part succeeded. The
		// match is a substring match, so every line containing the alias text is dropped.
		final ShellCommand command = ShellCommand.create(
			"type",
			HOSTS_FILE,
			"|",
			"findstr",
			"/v",
			hostAlias,
			">",
			"out.txt",
			"&&",
			"move",
			"/Y",
			"out.txt",
			HOSTS_FILE
		);
				
		final ReturnValue result = wizard.getMachine().accessShell().execute(command);
		if( !result.hasCode(0)) {
			stepErrorValidator.set(Error.HOSTS_CLEANUP_FAILED);
			throw new IllegalStateException("Unable to clear host file " + result.getError());
		}
	}
	
	private void addShareToHosts(final String host, final String hostAlias) {
		// Appends "IP alias" as a new line using >> redirection.
		final ReturnValue result = wizard.getMachine().accessShell().execute(
			"echo",
			host,
			hostAlias,
			">>",
			HOSTS_FILE
		);
		
		if( !result.hasCode(0)) {
			stepErrorValidator.set(Error.HOSTS_UPDATE_FAILED);
			throw new IllegalStateException("Unable to update host file " + result.getError());
		}
	}
	
	private void mountShare(final ShareType shareType) {
		final SystemAccess system = wizard.getMachine().accessSystem();
		
		final SharedFolder folder = wizard.getRepositoryManager().getSharedFolder(shareType);
		final String accessPath = wizard.getRepositoryManager().getAccessPath(shareType);
		
		// mount reports success as a boolean; on failure the access path is kept as additional
		// info for the translated message.
		if( !system.mount(folder, accessPath)) {
			stepErrorValidator.set(Error.UNABLE_TO_MOUNT_SHARE);
			stepErrorValidator.setAdditionalInfo(accessPath);
			
			throw new IllegalStateException("Unable to mount share");
		}
		
		// Listing after mounting makes a share that mounts but cannot be read fail as
		// UNABLE_TO_ACCESS_SHARE.
		checkShareAccessibility(accessPath);
	}
	
	private void checkShareAccessibility(final String path) {
		// dir /A:D lists only directories under the path; a nonzero exit code marks the share as
		// inaccessible.
		final ReturnValue result = wizard.getMachine().accessShell().execute("dir", "/A:D", path);
		if( !result.hasCode(0)) {
			stepErrorValidator.set(Error.UNABLE_TO_ACCESS_SHARE);
			stepErrorValidator.setAdditionalInfo(path);
			
			throw new IllegalStateException("Unable to access share " + result.getError());
		}
	}
	
	
	/**
	 * The outcome is fixed beforehand through set calls; onValidate only translates the stored
	 * Error.
	 */
	static final class StepErrorValidator extends DefaultValidator {
		private Error error = Error.NO_ERROR;
		private String additionalInfo;
		
		/**
		 * Only the error is reset; additionalInfo is read just by the two cases that overwrite it
		 * before throwing.
		 */
		void clear() { error = Error.NO_ERROR; }
		void set(final Error value) { error = value; }
		/**
		 * Maps a numeric code to an Error, e.g. 22 to UNABLE_TO_MOUNT_SHARE.
		 */
		void set(final int value) { set(Error.parse(value)); }
		void setAdditionalInfo(final String info) { additionalInfo = info; }

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			switch(error) {
				case NO_ERROR:
					return;
				case HOSTS_UPDATE_FAILED:
					throw new ValidationException(Translation.of("validation.bootstrap.target.hosts.update.failed"));
				case HOSTS_CLEANUP_FAILED:
					throw new ValidationException(Translation.of("validation.bootstrap.target.hosts.cleanup.failed"));
				case UNABLE_TO_MOUNT_SHARE:
					throw new ValidationException(Translation.of("validation.bootstrap.target.mount.share.failed").format(additionalInfo));
				case UNABLE_TO_ACCESS_SHARE:
					throw new ValidationException(Translation.of("validation.bootstrap.target.access.share.failed").format(additionalInfo));
				// OTHER_ERROR lands here.
				default:
					throw new ValidationException(Translation.of("validation.bootstrap.connection.paexec.failed"));
			}
		}
	}
	
	enum Error {
		NO_ERROR(0), 
		OTHER_ERROR(1),
		
		HOSTS_UPDATE_FAILED(20),
		HOSTS_CLEANUP_FAILED(21),
		
		UNABLE_TO_MOUNT_SHARE(22),
		UNABLE_TO_ACCESS_SHARE(23);
		
		private int numValue;
		
		Error(final int value) { numValue = value; }

		/**
		 * Linear search over values(); a code with no match, e.g. 5, yields OTHER_ERROR rather
		 * than null.
		 */
		public static Error parse(final int value) {
			return Arrays.stream(values())
				.filter(e -> e.numValue == value)
				.findFirst()
				.orElse(OTHER_ERROR);
		}
	}
}
