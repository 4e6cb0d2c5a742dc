/*
 * Models a feature whose installed version comes from FeatureVersion.readFromSystem on the
 * wizard's machine and whose available version comes from a shell function. The installed check,
 * the installed-version lookup and the static helper all rely on that readFromSystem call. Only
 * determineVersionNew runs the shell script. A feature counts as installed when the version found
 * is not empty.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.Optional;
import java.util.stream.Stream;

public final class RpmFeature extends Feature
{
    public RpmFeature (final InstallWizard aWizard, final FeatureKey aKey, final FeatureType aType)
    {
        super(aWizard, aKey, aType);
    }

    public RpmFeature (final InstallWizard aWizard, final String aKey, final FeatureType aType)
    {
        super(aWizard, aKey, aType);
    }

    public RpmFeature (final InstallWizard aWizard, final FeatureKey aKey)
    {
        super(aWizard, aKey);
    }

    public RpmFeature (final InstallWizard aWizard, final String aKey)
    {
        super(aWizard, aKey);
    }

    @Override
    public String getProductKey()
    {
        // The feature key doubles as the product key, so both lookups use the same name.
        return getKey();
    }

    @Override
    public boolean isCurrentlyInstalled ()
    {
        // Only the current key is queried here, so a feature still registered under
        // formerFeatureKey reports not installed even though determineVersionInstaled would find
        // its version.
        return !readVersionInstalled(wizard.getMachine(), getKey()).isEmpty();
    }

    private FeatureVersion readFromSystem (String anFeatKey)
    {
        return FeatureVersion.readFromSystem(wizard.getMachine(), anFeatKey);
    }

    public static FeatureVersion readVersionInstalled (final Machine aMachine, final String anFeatureId)
    {
        return FeatureVersion.readFromSystem(aMachine, anFeatureId);
    }

    @Override
    protected FeatureVersion determineVersionInstaled ()
    {
        // The former key is tried before the current one and null keys are skipped; the first
        // non-empty version wins, otherwise EMPTY is returned.
        return Stream.of(formerFeatureKey, getKey())
                .filter(entry -> entry != null)
                .map(this::readFromSystem)
                .filter(value -> !value.isEmpty())
                .findFirst()
                .orElse(FeatureVersion.EMPTY);
    }

    @Override
    protected FeatureVersion determineVersionNew ()
    {
        final ShellFunction readVersion = new ShellFunction("/WizardUtils_component.sh", "read_available_version");
        final ReturnValue result = wizard.getMachine().accessShell().execute(readVersion, getKey());

        // Every digit run in the output becomes one part, so output "9.20.150.05.1" gives
        // [9,20,150,5,1]; output with no digits gives an empty Optional.
        final Optional<Version> version = Version.parse(result.getOutput());

        // A version is returned only when the script exits with 0 and its output holds digits;
        // positions past those found are set to -1 by the FeatureVersion constructor.
        return result.hasCode(0) && version.isPresent()
                ? new FeatureVersion(version.get())
                : FeatureVersion.EMPTY;
    }
}
