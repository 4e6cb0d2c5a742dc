/*
 * Turns command-line arguments into wizard configuration, options and parameter values across
 * three lifecycle hooks. onInitialize handles template-file generation, which writes a template
 * and then clears the shared arguments map and switches to silent information mode. onProcessData
 * loads the named configuration before setting debug, rollback, package-dependency and
 * trigger-fail options, purpose and mode, and then proposes defaults. afterValidate fills
 * parameters in a fixed order: the previous installation's file when a support feature is
 * installed, then a given parameter file, then Base64-encoded name=value pairs, then the Tomcat
 * memory size. Two validators require a previous parameter file for existing installations and a
 * parameter file in silent install, uninstall or reconfiguration runs.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.configurations.DefaultLinuxConfiguration;
import com.sap.businessone.installer.configuration.configurations.DefaultWindowsConfiguration;
import com.sap.businessone.installer.configuration.configurations.OnDemandLinuxConfiguration;
import com.sap.businessone.installer.configuration.configurations.OnDemandWindowsConfiguration;
import com.sap.businessone.installer.configuration.options.OptionsAccess.DebugOption;
import com.sap.businessone.installer.configuration.options.OptionsAccess.PackageDependencyOption;
import com.sap.businessone.installer.configuration.options.OptionsAccess.RollbackOption;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.ParameterFile;
import com.sap.businessone.installer.data.argument.Argument;
import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.exceptions.ValidationException.Severity;
import com.sap.businessone.installer.machine.access.shell.SecuritySanitizer;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ArgumentProcessingStep extends DefaultInstallWizardStep {

	/**
	 * The keys double as the set of arguments whose value is read as the wizard mode in setMode.
	 */
	private final static Map<Argument, WizardPurpose> MAP_ARGUMENT_PURPOSE;
	static {
		MAP_ARGUMENT_PURPOSE = new HashMap<>();
		MAP_ARGUMENT_PURPOSE.put(Argument.INSTALLATION_MODE, WizardPurpose.INSTALLATION);
		MAP_ARGUMENT_PURPOSE.put(Argument.UNINSTALLATION_MODE, WizardPurpose.UNINSTALLATION);
		MAP_ARGUMENT_PURPOSE.put(Argument.RECONFIGURATION_MODE, WizardPurpose.RECONFIGURATION);
		MAP_ARGUMENT_PURPOSE.put(Argument.VERIFICATION_MODE, WizardPurpose.VERIFICATION);
		MAP_ARGUMENT_PURPOSE.put(Argument.COMPONENT_DETECTION_MODE, WizardPurpose.COMPONENT_DETECTION);
	}

	/**
	 * Holds the caller's map itself rather than a copy, so the clear in template mode empties the
	 * map the caller sees too.
	 */
	private final Map<Argument, String> arguments;

	public ArgumentProcessingStep(final InstallWizard wizard, final Map<Argument, String> arguments) {

		super(wizard, "initial-step-argument-processing");

		this.arguments = arguments;

		addValidator(new ExistingParameterFileValidator());

		addValidator(new ProvidedParameterFileValidator());
	}

	@Override
	protected void onInitialize() {

		// The configuration is loaded first so the saved template reflects it; clearing the map
		// makes every later lookup on this map find nothing.
		usingOptional(Argument.TEMPLATE_FILE, value -> {

			usingOptional(Argument.CONFIGURATION, ArgumentProcessingStep::loadConfiguration);

			ParameterFile.create(wizard, value, false).saveAsTemplate();

			wizard.navigate().stop();

			arguments.clear();

			wizard.configuration().options().set(WizardPurpose.INFORMATION);

			wizard.configuration().options().set(WizardMode.SILENT);
		});

		usingOptional(Argument.TEMPLATE_FILE, value -> wizard.configuration().options().setTriggerFail(value));
	}

	@Override
	protected void onProcessData() {

		// Loading the configuration must come before setPurpose, because each configuration
		// decides which purposes are allowed.
		usingOptional(Argument.CONFIGURATION, ArgumentProcessingStep::loadConfiguration);

		usingOptional(Argument.DEBUG, value -> {
			LoggerFactory.initConsoleHandler();
			// Only "insecure", in any case, gives full debug and disables the security sanitizer;
			// any other value, including an empty one, gives default debug.
			switch (value.toUpperCase()) {
			case "INSECURE":
				wizard.configuration().options().set(DebugOption.FULL);
				SecuritySanitizer.setEnabled(false);
				break;
			default:
				wizard.configuration().options().set(DebugOption.DEFAULT);
			}
		});

		usingOptional(Argument.DISABLE_ROLLBACK,
				value -> wizard.configuration().options().set(RollbackOption.DISABLED));

		usingOptional(Argument.IGNORE_RPM_DEPENDENCIES,
				value -> wizard.configuration().options().set(PackageDependencyOption.IGNORE));

		usingOptional(Argument.TRIGGER_FAIL_MATRIX,
				value -> wizard.configuration().options().setTriggerFail(value));

		// Each mode argument that is present sets both purpose and mode; with several present they
		// are applied in HashMap key order.
		usingOptional(MAP_ARGUMENT_PURPOSE.keySet(), ArgumentProcessingStep::setPurpose);

		usingOptional(MAP_ARGUMENT_PURPOSE.keySet(), ArgumentProcessingStep::setMode);

		// Defaults are proposed only after any explicit purpose and mode above have been set.
		wizard.configuration().options().propose(WizardPurpose.INSTALLATION);

		wizard.configuration().options().propose(WizardMode.GRAPHIC);
	}

	@Override
	protected void afterValidate() {

		// An installation counts as existing when either support feature is available in the
		// configuration and its key is reported installed on the target machine; the same test is
		// used in ExistingParameterFileValidator.
		final boolean currentlyInstalled = Stream.of(FeatureKey.SUPPORT, FeatureKey.BOD_SUPPORT).filter(each -> {
			return each.isAvailable(wizard.configuration());
		}).map(FeatureKey::getKey).anyMatch(getMachine().accessSystem()::isInstalled);

		if (currentlyInstalled) {
			// The true flag selects the previous installation's parameter file; it is applied
			// before the user-given file, so the user-given file is applied on top of it.
			final ParameterFile previous = ParameterFile.create(wizard, true);
			if (previous.exists()) {
				previous.load();
				previous.updateParameters();
				wizard.configuration().parameters().replicate();
			}
		}

		usingOptional(Argument.PARAMETER_FILE, value -> {
			final ParameterFile current = ParameterFile.create(wizard, value, false);
			current.load();
			current.updateParameters();
			wizard.configuration().parameters().replicate();
		});

		usingOptional(Argument.PARAMETERS, value -> {

			final Map<Parameter, String> data = new HashMap<>();

			// Base64.getDecoder throws IllegalArgumentException on malformed input, and the bytes
			// are turned into text with the platform default charset.
			final String decoded = new String(Base64.getDecoder().decode(value));

			// Splitting at the first '=' keeps later ones in the value: "A=b=c" gives name "A" and
			// value "b=c". Lines with no '=' or a leading '=' are skipped, names Parameter.parse
			// does not recognise are dropped, and a trailing '\r' stays in the value.
			for (final String entry : decoded.split("\n")) {

				final int index = entry.indexOf('=');

				if (index > 0) {
					Parameter.parse(entry.substring(0, index)).ifPresent(parameter -> {
						data.put(parameter, entry.substring(index + 1));
					});
				}
			}
			// Values are collected first, so a repeated name keeps its last value, and are then
			// set in one pass.
			final ParameterAccess parameters = wizard.configuration().parameters();
			data.entrySet().forEach(entry -> parameters.setValue(entry.getKey(), entry.getValue()));
		});

		usingOptional(Argument.MEMORY_REQUIREMENT_TOMCAT, ArgumentProcessingStep::updateTomcatMemoryRequirement);
	}

	/**
	 * The three overloads are chosen by lambda arity or method-reference shape; each runs its
	 * action only when the argument key is present.
	 */
	private void usingOptional(final Argument argument, final Consumer<String> context) {

		if (arguments.containsKey(argument)) {
			context.accept(arguments.get(argument));
		}
	}

	private void usingOptional(final Argument argument, final BiConsumer<InstallWizard, String> context) {

		if (arguments.containsKey(argument)) {
			context.accept(wizard, arguments.get(argument));
		}
	}

	/**
	 * Runs the action once for each listed argument found in the map, passing the argument itself
	 * so one handler can serve several keys.
	 */
	private void usingOptional(final Collection<Argument> args, final TriConsumer<InstallWizard, Argument, String> context) {
		args.stream().filter(arguments::containsKey).forEach(arg -> context.apply(wizard, arg, arguments.get(arg)));
	}

	private static void updateTomcatMemoryRequirement(final InstallWizard wizard, final String value) {

		final Pattern regexMemory = Pattern.compile("^(\\d+)([gGmMkK]{0,1})$");
		final Matcher matcher = regexMemory.matcher(value);
		// A value that does not match is ignored silently, leaving MemoryRequiredByTomcat
		// unchanged.
		if (!matcher.matches())
			return;

		long number = Long.parseLong(matcher.group(1));
		// The cases fall through on purpose to get bytes: "2g" gives 2*1024*1024*1024 =
		// 2147483648, "512m" gives 536870912, "64k" gives 65536, and a bare "1000" stays 1000. A
		// digit string beyond the long range makes parseLong throw NumberFormatException.
		switch (matcher.group(2).trim().toUpperCase()) {
		case "G":
			number *= 1024;
		case "M":
			number *= 1024;
		case "K":
			number *= 1024;
		}
		wizard.configuration().parameters().setValue(Parameter.MemoryRequiredByTomcat, number);
	}

	private static void loadConfiguration(final InstallWizard wizard, final String value) {

		// Each name loads one configuration and then allows only the purposes listed for it; both
		// Windows on-demand variants also set the admin guide path. Empty and unknown names throw
		// IllegalArgumentException rather than InstallerException.
		switch (value) {

		case "linux-default-install":
			wizard.loadConfiguration(new DefaultLinuxConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.INSTALLATION);
			break;

		case "linux-default-modify":
			wizard.loadConfiguration(new DefaultLinuxConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.RECONFIGURATION, WizardPurpose.UNINSTALLATION,
					WizardPurpose.VERIFICATION);
			break;

		case "linux-ondemand-install":
			wizard.loadConfiguration(new OnDemandLinuxConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.INSTALLATION);
			break;

		case "linux-ondemand-modify":
			wizard.loadConfiguration(new OnDemandLinuxConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.UNINSTALLATION);
			break;

		case "windows-default-install":
			wizard.loadConfiguration(new DefaultWindowsConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.INSTALLATION);
			break;

		case "windows-default-modify":
			wizard.loadConfiguration(new DefaultWindowsConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.UNINSTALLATION);
			break;

		case "windows-ondemand-install":
			wizard.loadConfiguration(new OnDemandWindowsConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.INSTALLATION);
			wizard.configuration().parameters().setValue(Parameter.PathToAdminGuide, "\\..\\B1OD_AdministratorGuide.pdf");
			break;

		case "windows-ondemand-modify":
			wizard.loadConfiguration(new OnDemandWindowsConfiguration(wizard));
			wizard.configuration().options().allow(WizardPurpose.UNINSTALLATION, WizardPurpose.RECONFIGURATION);
			wizard.configuration().parameters().setValue(Parameter.PathToAdminGuide, "\\SAP Business One Cloud SetupFiles\\B1OD_AdministratorGuide.pdf");
			break;

		case "":
			throw new IllegalArgumentException("No configuration was provided!");

		default:
			throw new IllegalArgumentException("Configuration [" + value + "] doesn't exist!");
		}
	}

	private static void setPurpose(final InstallWizard wizard, final Argument argument, final String value) {

		// An argument outside the map falls back to NOTHING and is rejected as invalid.
		final WizardPurpose purpose = MAP_ARGUMENT_PURPOSE.getOrDefault(argument, WizardPurpose.NOTHING);

		if (purpose == WizardPurpose.NOTHING) {
			throw new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING,
					Translation.of("error.argument.invalid"));
		}
		// The purpose must be allowed by the loaded configuration: after "linux-ondemand-modify"
		// only UNINSTALLATION is allowed, so a reconfiguration argument fails here.
		if (!wizard.configuration().options().isAllowed(purpose)) {
			throw new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING,
					Translation.of("error.argument.purpose.unavailable").format(purpose));
		}

		wizard.configuration().options().set(purpose);
	}

	private static void setMode(final InstallWizard wizard, final Argument argument, final String value) {

		final WizardMode mode;

		// The mode comes from the value of the purpose argument: empty means graphic, "silent" in
		// any case means silent, and anything else is rejected.
		switch (value.toUpperCase()) {
		case "":
			mode = WizardMode.GRAPHIC;
			break;
		case "SILENT":
			mode = WizardMode.SILENT;
			break;
		default:
			throw new InstallerException(ReturnCode.ERROR_ARGUMENT_PROCESSING,
					Translation.of("error.argument.invalid"));
		}

		wizard.configuration().options().set(mode);
	}

	/**
	 * Static, so it works only from the context; a missing previous parameter file on an existing
	 * installation is reported with INFO severity.
	 */
	final static class ExistingParameterFileValidator extends DefaultValidator {

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {

			final boolean currentlyInstalled = Stream.of(FeatureKey.SUPPORT, FeatureKey.BOD_SUPPORT).filter(f -> {
				return f.isAvailable(context.configuration());
			}).map(FeatureKey::getKey).anyMatch(context.targetMachine().accessSystem()::isInstalled);

			if (!currentlyInstalled) {
				return;
			}

			if (ParameterFile.create(context, true).exists()) {
				return;
			}

			throw new ValidationException(Severity.INFO, Translation.getString("error.installation.propertyfile.loading.fail"));
		}
	}

	/**
	 * Not static because it reads the enclosing step's arguments map. Its requirements limit it to
	 * silent install, uninstall or reconfiguration runs.
	 */
	final class ProvidedParameterFileValidator extends DefaultValidator {

		ProvidedParameterFileValidator() {
			addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.UNINSTALLATION,
					WizardPurpose.RECONFIGURATION));
			addRequirement(WizardRequirement.allowing(WizardMode.SILENT));
		}

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {

			if (ArgumentProcessingStep.this.arguments.containsKey(Argument.PARAMETER_FILE)) {
				return;
			}

			// Throws InstallerException with its own return code instead of ValidationException,
			// so the failure carries the silent-mode parameter-file code.
			throw new InstallerException(ReturnCode.ERROR_SILENT_PROPERTY_FILE,
					Translation.of("error.mode.silent.propertyfile.missing"));
		}
	}

	/**
	 * java.util.function has no three-argument consumer, so this serves setPurpose and setMode,
	 * which need wizard, argument and value.
	 */
	@FunctionalInterface
	private interface TriConsumer<A, B, C> {

		void apply(A a, B b, C c);
	}
}
