/*
 * Finds out how the installer can reach each target machine of the web wizard during installation,
 * uninstallation or reconfiguration. onInitialize selects every leaf feature. For each remote
 * target that answers a ping, it tries to create a temporary user through the SLD agent, then
 * checks that this user can run a shell command through a tool machine. The outcome is stored as
 * feature properties such as MACHINE_ACCESSIBLE, AGENT_ACCESSIBLE and USER_GENERATED.
 * onProcessData registers a tool machine in the wizard for selected leaf features without a
 * generated user, and two validators require a selection and working credentials.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.ImpacketWindowsMachine;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.PAExecWindowsMachine;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.machine.SLDAgentLinuxMachine;
import com.sap.businessone.installer.machine.SLDAgentWindowsMachine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AgentMachineSelectionWebPanel;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

public final class TemporaryUserCredentialsStep extends DefaultInstallWizardStep {
	private static final WizardLogger LOGGER = LoggerFactory.getLogger(TemporaryUserCredentialsStep.class);

	/**
	 * Passed to the SLD agent machines that create and delete the temporary user.
	 */
	private final LandscapeDesignerInterface designer;

	public TemporaryUserCredentialsStep(final InstallWizard wizard, final LandscapeDesignerInterface designer) {
		super(wizard, "web-step-generate-users");

		this.designer = designer;

		setRequirement(Requirements.all(
			WizardRequirement.allowing(
				InstallWizard.WizardPurpose.INSTALLATION,
				InstallWizard.WizardPurpose.UNINSTALLATION,
				InstallWizard.WizardPurpose.RECONFIGURATION
			),
			WizardRequirement.allowing(InstallWizard.WizardMode.WEB)
		));
		
		addValidator(new SelectionValidator());
		addValidator(new CredentialsValidator());

		// In web mode, the supplier creates an AgentMachineSelectionWebPanel as this step's
		// collector.
		setCollector(InstallWizard.WizardMode.WEB, () -> new AgentMachineSelectionWebPanel(wizard));
	}
	
	@Override
	protected void onInitialize() {
		// Every leaf feature is marked selected before initialize probes its machine.
		wizard.configuration().features()
			.stream()
			.filter(Node::hasNoChildren)
			.peek(f -> f.setSelection(true))
			.forEach(this::initialize);
	}

	@Override
	protected void onProcessData() {
		// Only leaf features that are selected at this point are processed.
		wizard.configuration().features()
			.stream()
			.filter(Node::hasNoChildren)
			.filter(Feature::isSelected)
			.forEach(this::process);
	}

	
	private void initialize(final Feature feature) {
		final SystemAccess system = wizard.getMachines().getLocal().accessSystem();

		final String targetAddress = feature.getProperty("MACHINE");
		final String targetOs = feature.getProperty("MACHINE_OS");

		// A local target is only flagged MACHINE_LOCAL, and an unreachable one gets no flags;
		// neither gets credentials.
		if(system.isAddressLocal(targetAddress)) {
			feature.setProperty("MACHINE_LOCAL", true);
			return;
		}
		else if( !system.ping(targetAddress).isPresent()) {
			return;
		}

		// Both flags start true, and the catch blocks below clear them according to which check
		// failed.
		feature.setProperty("MACHINE_ACCESSIBLE", true);
		feature.setProperty("AGENT_ACCESSIBLE", true);

		try {
			final SystemCredentials credentials = generateUser(targetAddress, targetOs);
			// A fresh context holds the probe machine, so the wizard's own machine list is not
			// changed by initialize.
			final WizardContext context = new DefaultWizardContext(wizard);
			
			context.machines().set(credentials, getMachineWithTool(wizard, targetOs, credentials));
			testMachineUsability(context, credentials);

			feature.setProperty("USER", credentials.getUser());
			feature.setProperty("PASSWORD", credentials.getPassword());
			feature.setProperty("USER_GENERATED", true);
		}
		catch(final AgentNotUsableException ex) {
			feature.setProperty("AGENT_ACCESSIBLE", false);
		}
		catch(final MachineNotUsableException ex) {
			feature.setProperty("AGENT_ACCESSIBLE", false);
			feature.setProperty("MACHINE_ACCESSIBLE", false);
		}
		catch(final UserNotUsableException ex) {
			deleteGeneratedUser(targetAddress, targetOs);
		}
		catch(final IllegalStateException ex) {
			LOGGER.log(wizard, Level.WARNING, ex.getMessage());
		}
	}

	private void process(final Feature feature) {
		// Features whose user was generated in initialize get no machine here.
		if( feature.hasProperty("USER_GENERATED", true) ) {
			return;
		}
		
		final String targetOs = feature.getProperty("MACHINE_OS");
		// A blank OS leaves no way to choose a tool machine, so the feature is skipped.
		if( targetOs.trim().isEmpty()) {
			return;
		}

		final SystemCredentials credentials = new SystemCredentials(feature.getProperty("MACHINE"), feature.getProperty("USER"), feature.getProperty("PASSWORD"));
		// Unlike initialize, this registers the machine in the wizard itself.
		wizard.getMachines().set(credentials, getMachineWithTool(wizard, targetOs, credentials));
	}


	private SystemCredentials generateUser(final String address, final String os) {
		final Machine machineAgent = getMachineWithAgent(address, os).orElseThrow(AgentNotUsableException::new);
	
		// The fixed user name unbopUser is also what deleteGeneratedUser removes.
		final SystemCredentials credentials = new SystemCredentials(address, "unbopUser", "<TEMPORARY_USER_PASSWORD>");
		// Deleting first means createUser starts with no account of that name on the target.
		machineAgent.accessSystem().deleteUser(credentials.getUser());
		
		machineAgent.accessSystem().createUser(credentials.getUser(), credentials.getPassword());

		return credentials;
	}

	private void deleteGeneratedUser(final String address, final String os) {
		getMachineWithAgent(address, os).ifPresent(machine -> machine.accessSystem().deleteUser("unbopUser"));
	}

	private Optional<Machine> getMachineWithAgent(final String hostname, final String osName) {
		// The test runs only the OS's shell interpreter; exit code 0 shows the agent can execute
		// commands there.
		final ShellCommand testCommand = new ShellCommand();
		final Machine machine;
		
		// The OS match ignores case, e.g. "windows" and "WINDOWS" both select the Windows agent.
		switch(osName.toUpperCase()) {
			case "WINDOWS":
				machine = new SLDAgentWindowsMachine(wizard, designer, hostname);
				testCommand.addArgument("cmd");
				break;
			case "LINUX":
				machine = new SLDAgentLinuxMachine(wizard, designer, hostname);
				testCommand.addArgument("sh");
				break;
			default:
				// initialize treats this as an unusable machine and clears both flags.
				throw new MachineNotUsableException();
		}
		
		final ReturnValue result = machine.accessShell().execute(testCommand);

		return result.hasCode(0) ? Optional.of(machine) : Optional.empty();
	}

	private static Machine getMachineWithTool(final InstallWizard wizard, final String osName, final SystemCredentials credentials) {
		switch(osName.toUpperCase()) {
			case "WINDOWS":
				// Windows targets use PAExecWindowsMachine when the local machine runs Windows,
				// and ImpacketWindowsMachine otherwise.
				final SystemAccess localSystem = wizard.getMachines().getLocal().accessSystem();
				return localSystem.hasOperatingSystem(SystemAccess.OS.Windows) ?
					new PAExecWindowsMachine(wizard, credentials) :
					new ImpacketWindowsMachine(wizard, credentials);
			case "LINUX":
				return new RemoteLinuxMachine(wizard, credentials);
			default:
				throw new MachineNotUsableException();
		}
	}
	
	private static void testMachineUsability(final WizardContext context, final SystemCredentials credentials) {
		// A machine must be registered in the context for exactly these credentials; otherwise
		// MachineNotUsableException is thrown.
		final ShellAccess shell = context.machines().get(credentials)
			.map(Machine::accessShell)
			.orElseThrow(MachineNotUsableException::new);
			
		// The cd command just proves the login can run a command. The shell is disconnected before
		// the exit code is checked, so it is closed even when the check throws.
		final ReturnValue result = shell.execute("cd");
		shell.disconnect();
			
		result.hasCodeOrElseThrow(0, UserNotUsableException::new);
	}

	/**
	 * Rebuilds credentials from the MACHINE, USER and PASSWORD properties, so the test uses
	 * whatever the feature holds at validation time.
	 */
	private static void testMachineUsability(final WizardContext context, final Feature feature) {
		final SystemCredentials credentials = new SystemCredentials(
			feature.getProperty("MACHINE"),
			feature.getProperty("USER"),
			feature.getProperty("PASSWORD")
		);
		
		testMachineUsability(context, credentials);
	}

	
	static final class SelectionValidator extends DefaultValidator {
		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			// Any selected feature counts, not only leaves.
			final boolean anySelected = context.features().stream().anyMatch(Feature::isSelected);

			if( !anySelected) {
				throw new ValidationException(Translation.of("validation.unbootstrap.selection.empty"));
			}
		}
	}

	static final class CredentialsValidator extends DefaultValidator {
		private static final TString MSG_CREDENTIALS_INCORRECT = Translation.of("validation.unbootstrap.credentials.incorrect");

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			// Only selected leaves with an accessible machine are tested; local and unreachable
			// targets are skipped.
			final List<Feature> features = context.features().stream()
				.filter(Node::hasNoChildren)
				.filter(Feature::isSelected)
				.filter(f -> f.hasProperty("MACHINE_ACCESSIBLE", true))
				.collect(Collectors.toList());

			// Stops at the first failing feature and names its MACHINE in the message.
			for(final Feature feature : features) {
				try {
					testMachineUsability(context, feature);
				}
				catch(MachineNotUsableException|UserNotUsableException ex) {
					throw new ValidationException(MSG_CREDENTIALS_INCORRECT.format(feature.getProperty("MACHINE")));
				}
			}
		}
	}

	/**
	 * The three exceptions carry no message; only their type matters, since it picks the catch
	 * branch in initialize or CredentialsValidator.
	 */
	static final class AgentNotUsableException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	static final class MachineNotUsableException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	static final class UserNotUsableException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
