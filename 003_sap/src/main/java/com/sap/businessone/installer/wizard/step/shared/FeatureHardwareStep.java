/*
 * Checks that the machine has the memory and disk space needed by the features selected for an
 * installation. onInitialize proposes the memory Tomcat needs, unless a value is already set.
 * onProcessData then works out free and required bytes for each device and stores both maps as
 * serialized parameters. Three validators check these values. The disk check reads only the stored
 * maps and falls back to empty maps, so before onProcessData has stored anything no drive is
 * checked.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.Parameter.ParameterState;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess.OS;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.system.OsRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import static com.sap.businessone.installer.configuration.parameters.Parameter.AvailableDiskSpace;
import static com.sap.businessone.installer.configuration.parameters.Parameter.MemoryRequiredByTomcat;
import static com.sap.businessone.installer.configuration.parameters.Parameter.RequiredDiskSpace;
import static com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose.INSTALLATION;

public final class FeatureHardwareStep extends DefaultInstallWizardStep {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(FeatureHardwareStep.class);

    /**
     * 5 GiB in bytes (5368709120); the validators divide by 1024 twice to get 5120 MB.
     */
    private static final long MEMORY_REQUIREMENT_TOMCAT_DEFAULT = 5 * 1024L * 1024L * 1024L;
    /**
     * 2 GiB in bytes, which the validators treat as 2048 MB.
     */
    private static final long MEMORY_REQUIREMENT_TOMCAT_MINIMUM = 2 * 1024L * 1024L * 1024L;

    public FeatureHardwareStep(InstallWizard wizard) {
        super(wizard, "installer-step-hardware-requirements-of-features");

        setRequirement(WizardRequirement.allowing(INSTALLATION));

        addValidator(new MemoryAvailabilityValidator());
        addValidator(new MemoryRequirementValidator());

        addValidator(new DiskSpaceValidator());
    }

    @Override
    protected void onInitialize() {
        updateMemoryRequirements();
    }

    @Override
    protected void onProcessData() {
        ParameterAccess parameters = wizard.configuration().parameters();

        // Both maps are copied into a HashMap before serializing, matching the HashMap.class type
        // DiskSpaceValidator deserializes them with.
        parameters.serialize(AvailableDiskSpace, new HashMap<>(this.calculateSpaceAvailable()));
        parameters.serialize(RequiredDiskSpace, new HashMap<>(this.calculateSpaceRequired()));
    }

    private void updateMemoryRequirements() {
        ParameterAccess parameters = wizard.configuration().parameters();

        // A value already present is kept, so an earlier proposal or an explicit setting is never
        // replaced.
        if (parameters.hasValue(MemoryRequiredByTomcat)) {
            return;
        }

        long currentMemory = this.findCurrentMemoryRequirementOfTomcat();
        // findCurrentMemoryRequirementOfTomcat returns -1 when no current value can be read, so
        // only a positive reading is proposed; otherwise the 5 GiB default is.
        if (currentMemory > 0) {
            parameters.propose(MemoryRequiredByTomcat, currentMemory);
        } else {
            parameters.propose(MemoryRequiredByTomcat, MEMORY_REQUIREMENT_TOMCAT_DEFAULT);
        }
    }

    private Map<String, Long> calculateSpaceAvailable() {
        return this.getMachine().accessSystem().getFreeDiskSpace();
    }

    /**
     * Keys are device ids. When the installation folder and the temp dir are on the same device,
     * both sums go into one entry; for example 300 MB on disk plus 100 MB in temp gives 400 MB
     * under that id.
     */
    private Map<String, Long> calculateSpaceRequired() {
        Map<String, Long> result = new HashMap<>();

        Collection<Feature> features = this.wizard.configuration().features().getSelectedFeatures();

        {
            String folderInstall = this.wizard.configuration().parameters().getValue(Parameter.InstallationFolder);
            String driveInstall = this.getMachine().accessSystem().getDeviceId(folderInstall);
            // Seeding with 0 lets compute add to a non-null value; unboxing a null v in the lambda
            // would throw.
            result.putIfAbsent(driveInstall, 0L);
            result.compute(driveInstall, (k, v) -> v + this.calculateSpaceRequiredOnDisk(features));
        }

        {
            String folderTemp = this.getMachine().accessSystem().getTempDir();
            String driveTemp = this.getMachine().accessSystem().getDeviceId(folderTemp);
            result.putIfAbsent(driveTemp, 0L);
            result.compute(driveTemp, (k, v) -> v + this.calculateSpaceRequiredInTemp(features, 0L));
        }

        return result;
    }

    private long calculateSpaceRequiredOnDisk(Collection<Feature> features) {
        SoftwareAccess software = this.wizard.getMachine().accessSoftware();
        long bytes = 0L;

        for (Feature feature : features) {
            // Features without a package path add nothing to the on-disk total.
            if (!feature.hasProperty("PACKAGE_PATH")) {
                continue;
            }

            long featureSize = 0L;

            String featureId = feature.getKey();
            // For an MsiFeature the installed size is looked up under its product's upgrade GUID;
            // any other feature uses its own key.
            String productId = Optional.of(feature).filter(MsiFeature.class::isInstance)
                                       .map(x -> ((MsiFeature) x).getProduct()
                                                                 .getUpgradeGuid()).orElse(featureId);

            // Purposes other than INSTALL and UPGRADE leave featureSize at 0.
            switch (feature.getPurpose()) {
                case INSTALL:
                    featureSize += software.readSize(feature.getProperty("PACKAGE_PATH"), featureId);
                    break;
                case UPGRADE:
                    featureSize += software.readSize(feature.getProperty("PACKAGE_PATH"), featureId);
                    // An upgrade only counts its growth: a 500 MB package replacing 420 MB
                    // installed adds 80 MB.
                    featureSize -= software.readSize(productId, feature.getKey());
                    break;
            }

            // A shrinking upgrade gives a negative size, which is dropped rather than subtracted
            // from other features' needs.
            if (featureSize > 0) {
                bytes += featureSize;
            }
        }

        // 20 MB safety margin
        if (bytes > 0) {
            // The buffer is added only when something was counted, so a selection needing no disk
            // space stays at 0.
            bytes += Constants.SPACE_BUFFER;
        }

        return bytes;
    }

    /**
     * Works recursively, carrying the running total in start. A feature with no temp size of its
     * own but with a parent is replaced by that parent in the next round. The set keeps a parent
     * shared by several children to one entry per round. Example: children A and B with 0 temp
     * size and parent P with 50 MB give 0 in the first round and 50 MB in the second, plus the
     * buffer. Recursion stops when no zero-size feature has a parent.
     */
    private long calculateSpaceRequiredInTemp(Collection<Feature> features, long start) {
        long bytes = start;

        // features without an own temp size are accounted for by their parent
        Set<Feature> moreFeaturesToProcess = new HashSet<>();
        for (Feature feature : features) {
            long tmpSize = feature.getFeatureSizeTemp();
            if ((tmpSize == 0) && feature.hasParent()) {
                moreFeaturesToProcess.add(feature.parent());
                continue;
            }

            // A zero-size feature without a parent adds 0 here.
            bytes += feature.getFeatureSizeTemp();
        }

        if (!moreFeaturesToProcess.isEmpty()) {
            // The recursive call returns the final total, so the buffer below is added once, in
            // the deepest call.
            return this.calculateSpaceRequiredInTemp(moreFeaturesToProcess, bytes);
        }

        // 20 MB safety margin
        if (bytes > 0) {
            bytes += Constants.SPACE_BUFFER;
        }

        return bytes;
    }

    /**
     * Yields -1 unless a Tomcat feature exists, the target runs Linux, its installed version is at
     * least V901_PL11 and the shell function exits with code 0. The output is then parsed as a
     * long, and text that is not a number makes Long.parseLong throw.
     */
    private long findCurrentMemoryRequirementOfTomcat() {
        ShellFunction function = new ShellFunction("/WizardUtils_sld.sh", "read_memory_requirement");

        return this.wizard.configuration().features().find(FeatureKey.TOMCAT)
                                 .filter(feature -> this.wizard.getMachine().accessSystem().hasOperatingSystem(OS.Linux))
                                 .filter(feature -> feature.getVersionInstalled().compareTo(FeatureVersion.V901_PL11) >= 0)
                                 .map((feature) -> this.wizard.getMachine().accessShell().execute(function))
                                 .filter((result) -> result.hasCode(0))
                                 .map((result) -> Long.parseLong(result.getOutput()))
                                 .orElse(-1L);
    }

    /**
     * Compares the Tomcat memory parameter with the machine's total and free memory, in whole MB.
     */
    static final class MemoryAvailabilityValidator extends DefaultValidator {

        private static final TString ERROR_MEMORY_TOTAL_LOW = Translation.of("validation.system.memory.low");
        private static final TString ERROR_MEMORY_FREE_LOW = Translation.of("validation.system.memory.minimum");

        MemoryAvailabilityValidator() {
            this.addRequirement(WizardRequirement.allowing(INSTALLATION));
            this.addRequirement(OsRequirement.allowingLinux());
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            SystemAccess system = context.targetMachine().accessSystem();
            // Integer division truncates to whole MB, for example 5368709120 bytes gives 5120.
            long availableTotal = system.getTotalMemory() / 1024L / 1024L;
            long availableFree = system.getFreeMemory() / 1024L / 1024L;
            long required = context.parameters().asLong(MemoryRequiredByTomcat) / 1024L / 1024L;

            LOGGER.log(context, Level.INFO, String.format("Available memory (total): %d MB", availableTotal));
            LOGGER.log(context, Level.INFO, String.format("Available memory (free) : %d MB", availableFree));
            LOGGER.log(context, Level.INFO, String.format("Required memory         : %d MB", required));

            // Total memory is checked first and blocks with ERROR. Too little free memory only
            // gives INFO, and is skipped when any feature is an upgrade.
            if (required > availableTotal) {
                throw new ValidationException(ValidationException.Severity.ERROR, ERROR_MEMORY_TOTAL_LOW.format(availableTotal, required));
            } else if ((required > availableFree) && (context.features().stream().noneMatch(f -> f.hasPurpose(Purpose.UPGRADE)))) {
                throw new ValidationException(ValidationException.Severity.INFO, ERROR_MEMORY_FREE_LOW);
            }
        }
    }

    /**
     * Checks the Tomcat memory parameter against fixed limits, with different limits depending on
     * whether the value is only assumed.
     */
    static final class MemoryRequirementValidator extends DefaultValidator {

        private static final TString ERROR_MEMORY_LOW = Translation.of("validation.system.memory.override.low");
        private static final TString ERROR_MEMORY_CRITICAL = Translation.of("validation.system.memory.override.critical");

        MemoryRequirementValidator() {
            this.addRequirement(WizardRequirement.allowing(INSTALLATION));
            this.addRequirement(OsRequirement.allowingLinux());
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            long requirementDefault = MEMORY_REQUIREMENT_TOMCAT_DEFAULT / 1024 / 1024;
            long requirementMinimum = MEMORY_REQUIREMENT_TOMCAT_MINIMUM / 1024 / 1024;
            long value = context.parameters().asLong(MemoryRequiredByTomcat) / 1024 / 1024;
            ParameterState state = context.parameters().getState(MemoryRequiredByTomcat);

            // An ASSUMED value below the 5120 MB default gives only INFO. For example, 3072 MB
            // assumed warns, while the same value in any other state passes because it is above
            // 2048 MB.
            if (state == ParameterState.ASSUMED) {
                if (value < requirementDefault) {
                    throw new ValidationException(ValidationException.Severity.INFO, ERROR_MEMORY_LOW.format(value, requirementDefault));
                }
            } else if (value < requirementMinimum) {
                // A value in any other state below 2048 MB is rejected by the constructor without
                // an explicit severity.
                throw new ValidationException(ERROR_MEMORY_CRITICAL.format(value, requirementMinimum));
            }
        }
    }

    /**
     * Compares the stored required and available bytes for each device.
     */
    static final class DiskSpaceValidator extends DefaultValidator {

        private static final TString MSG_SPACE_INSUFFICIENT = Translation.of("validation.disk_space.available.insufficient");

        DiskSpaceValidator() {
            this.addRequirement(WizardRequirement.allowing(INSTALLATION));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // A missing parameter gives an empty map, so with no required map the loop does
            // nothing.
            Map<String, Long> available = context.parameters().deserialize(Parameter.AvailableDiskSpace, HashMap.class)
                                                 .orElseGet(HashMap::new);
            Map<String, Long> required = context.parameters().deserialize(Parameter.RequiredDiskSpace, HashMap.class)
                                                .orElseGet(HashMap::new);

            // Only devices that need space are checked. A device absent from the available map
            // counts as 0 MB, so any positive need there fails.
            for (String drive : required.keySet()) {
                // Fractional MB keep small differences: 419430400 bytes is 400.0 MB, and against
                // 350.0 MB available the exception reports the drive and both values.
                double requiredMB = required.getOrDefault(drive, 0L) / 1024.0 / 1024.0;
                double availableMB = available.getOrDefault(drive, 0L) / 1024.0 / 1024.0;

                if (requiredMB > availableMB) {
                    throw new ValidationException(MSG_SPACE_INSUFFICIENT.format(drive, requiredMB, availableMB));
                }
            }
        }
    }
}
