/*
 * Builds /bin/rpm command lines and runs them through the machine's shell access, returning the
 * ReturnValue of each run. Install, upgrade and the dry-run test add --nodeps when the package
 * dependency option is IGNORE. The install overload without an option, upgrade and test read that
 * option from the wizard configuration. Package files for the test and size queries are looked up
 * under the RPM folder of the ORIG_PATH environment value.
 */
package com.sap.businessone.installer.utils;

import com.sap.businessone.installer.configuration.components.component.DBFeature;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class RpmUtils
{

	private RpmUtils()
	{
		// Throws so the class cannot be instantiated, even by reflection.
		throw new UnsupportedOperationException();
	}

	/** invokes 'rpm --install --prefix=$prefix [--nodeps] $name' */
	public static ReturnValue install(final Machine machine, final String name, final String prefix,
		final OptionsAccess.PackageDependencyOption option)
	{

		// --nodeps is added only when the option is IGNORE, so any other value, including null,
		// leaves it out.
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm")
			.addArgument("--install")
			.addArgument("--prefix=" + prefix)
			.addArgumentIf(option == OptionsAccess.PackageDependencyOption.IGNORE, "--nodeps")
			.addArgument(name);
		return machine.accessShell()
			.execute(command);
	}

	/** invokes 'rpm --install --prefix=$prefix [--nodeps] $name' */
	public static ReturnValue install(final Machine machine, final String name, final String prefix)
	{
		return install(machine, name, prefix, machine.getWizard().configuration().options().packageDependencyOption());
	}

	public static ReturnValue upgrade(final Machine machine, final String name, final String prefix)
	{
		final OptionsAccess options = machine.getWizard().configuration().options();
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm")
			.addArgument("--upgrade")
			.addArgument("--prefix=" + prefix)
			.addArgumentIf(options.is(OptionsAccess.PackageDependencyOption.IGNORE), "--nodeps")
			.addArgument(name);
		return machine.accessShell()
			.execute(command);
	}

	public static ReturnValue remove(final Machine machine, final String name)
	{
		return remove(machine, Arrays.asList(name));
	}

	public static ReturnValue remove(final Machine machine, final List<String> names)
	{
		// An empty list returns a ReturnValue with code 0 without running anything.
		if (names.isEmpty())
		{
			return new ReturnValue(0);
		}
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm", "--erase")
			.addArgument(names);
		return machine.accessShell()
			.execute(command);
	}

	public static ReturnValue test(final Machine machine, final List<Feature> features)
	{
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm", "--test");
		// Features that are DBFeature instances are left out of both lists.
		final Predicate<Feature> isRegularFeature = f -> !(f instanceof DBFeature);
		final Predicate<Feature> willBeInstalled = f -> f.hasPurpose(Purpose.INSTALL);
		final Predicate<Feature> willBeUpgraded = f -> f.hasPurpose(Purpose.UPGRADE);
		// A feature that has both INSTALL and UPGRADE purposes lands in both lists and so is named
		// twice.
		final List<Feature> toInstall = features.stream()
			.filter(isRegularFeature)
			.filter(willBeInstalled)
			.collect(Collectors.toList());
		final List<Feature> toUpgrade = features.stream()
			.filter(isRegularFeature)
			.filter(willBeUpgraded)
			.collect(Collectors.toList());
		// With nothing to check, code 0 is returned without calling rpm.
		if (toInstall.isEmpty() && toUpgrade.isEmpty())
		{
			return new ReturnValue(0);
		}
		// use ORIG_PATH so we use the correctly unpacked rpms
		final String path = machine.accessShell()
			.getEnv("ORIG_PATH");
		if (!toInstall.isEmpty())
		{
			command.addArgument("--install");
			for (final Feature ftr : toInstall)
			{
				final String key = ftr.getKey();
				final String version = ftr.getVersionNew()
					.toRPMString();
				// Each file argument is a pattern: for ORIG_PATH "/opt/x", key "k" and RPM version
				// "2.0" it reads "/opt/x/RPM/k-2.0*.rpm".
				command.addArgument(String.format("%s/RPM/%s-%s*.rpm", path, key, version));
			}
		}
		if (!toUpgrade.isEmpty())
		{
			command.addArgument("--upgrade");
			for (final Feature ftr : toUpgrade)
			{
				final String key = ftr.getKey();
				final String version = ftr.getVersionNew()
					.toRPMString();
				command.addArgument(String.format("%s/RPM/%s-%s*.rpm", path, key, version));
			}
		}
		// add nodeps if ignore dependencies
		command.addArgumentIf(machine.getWizard()
			.configuration()
			.options()
			.is(OptionsAccess.PackageDependencyOption.IGNORE), "--nodeps");
		return machine.accessShell()
			.execute(command);
	}

	public static ReturnValue info(final Machine machine, final String featureKey)
	{
		return info(machine.accessShell(), featureKey);
	}

	public static ReturnValue info(final ShellAccess shell, final String featureKey)
	{
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm", "--query")
			.addArgument(featureKey);
		return shell.execute(command);
	}

	public static ReturnValue infoSize(final Machine machine, final String featureKey, final boolean installed)
	{
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm", "--query")
			.addArgument("--queryformat", "%{SIZE}");
		// For an installed package the name is queried from the rpm database; otherwise --package
		// queries the file that matches the x86_64 pattern under ORIG_PATH/RPM.
		if (installed)
		{
			command.addArgument(featureKey);
		}
		else
		{
			final String path = machine.accessShell()
				.getEnv("ORIG_PATH");
			final String file = String.format("%s/RPM/%s*x86_64.rpm", path, featureKey);
			command.addArgument("--package", file);
		}
		return machine.accessShell()
			.execute(command);
	}

	public static boolean isInstalled(final Machine machine, final String packageToCheck)
	{
		final ShellCommand command = new ShellCommand()
			.addArgument("/bin/rpm", "--query")
			.addArgument(packageToCheck);
		// Only exit code 0 counts as installed, so any other code, including a failed query, gives
		// false.
		return machine.accessShell()
			.execute(command)
			.hasCode(0);
	}

}
