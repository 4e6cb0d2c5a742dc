/*
 * Detects which product features can be installed or upgraded on the target machine and checks
 * that the resulting set is consistent. During initialization it scans the package folder,
 * attaches package file properties to matching features, queries installed versions, and prunes
 * leaf features that the wizard purpose cannot act on. Five validators then inspect what remains.
 * They require at least one non-system feature. On Linux they also flag features installed in
 * several versions, differing installed versions across upgradeable features, and system features
 * newer than the shipped version. Finally they cover the case where only system features are left
 * to upgrade.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.DBFeature;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.exceptions.ValidationException;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class FeatureDetectionStep extends DefaultInstallWizardStep {
    /**
     * The logger is shared by the validators below to record detected versions and the
     * abandoned-feature message.
     */
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(FeatureDetectionStep.class);

    public FeatureDetectionStep(InstallWizard wizard) {
        super(wizard, "installer-step-detection-of-features");

        addValidator(new AnyFeatureAvailableValidator());
        addValidator(new SingularInstalledVersionValidator());
        addValidator(new UniformInstalledVersionValidator());
        addValidator(new RelevantAvailableVersionValidator());
        addValidator(new AdandonedSystemFeatureValidator());
    }

    @Override
    protected void onInitialize() {
        // The order matters: pruning runs last so its version and install checks act on features
        // after package detection and version reading.
        detectPackages();
        readFeatureVersions();
        removeUnavailableFeatures();
    }

    private void detectPackages() {
        // The folder comes from the PACKAGE_PATH environment variable of the target machine's
        // shell and is reused below to build each package path.
        String folder = wizard.getMachine().accessShell().getEnv("PACKAGE_PATH");

        // match package files named "<key>-<version>...<ext>" and attach them to features with that product key
        wizard.getMachine().accessFilesystem().listFiles(folder).stream()
            .map(Pattern.compile("(?<key>[^-]+)-\\d.*[.](?<ext>\\w{3})")::matcher)
            .filter(Matcher::matches)
            .forEach(matcher -> {
                // matches() requires the whole name to fit, so group 0 is the full file name. For
                // example, "tool-10.0.tar" gives key "tool" and ext "tar". A name like "a-b-1.tar"
                // fails because the key cannot contain a hyphen, and a name ending in ".gz" fails
                // because the extension must be exactly three word characters.
                String name = matcher.group(0);
                String key = matcher.group("key");
                String type = matcher.group("ext");
                // Every feature with an equal product key gets the properties, so one package can
                // serve several features; if several files share a key, the later file in the
                // listing overwrites the earlier one.
                wizard.configuration().features().stream()
                    .filter(feature -> feature.getProductKey().equals(key))
                    .forEach(
                        feature -> {
                            // The extension is stored in upper case, so "rpm" becomes "RPM".
                            feature.setProperty("PACKAGE_TYPE", type.toUpperCase());
                            feature.setProperty("PACKAGE_NAME", name);
                            // The path is the folder joined with the file name by a single "/".
                            feature.setProperty("PACKAGE_PATH", folder + "/" + name);
                        }
                    );
            });
    }

    // query the installed version of every feature
    private void readFeatureVersions() {
        wizard.configuration().features().stream()
            .forEach(Feature::getVersionInstalled);
    }

    private void removeUnavailableFeatures() {
        // installation: remove leaf features without a new version;
        // otherwise: remove leaf features that are not installed
        switch (wizard.configuration().options().wizardPurpose()) {
            // For an installation, only features with a new version to install are kept, whether
            // or not they are already installed.
            case INSTALLATION:
                wizard.configuration().features().stream()
                    .filter(Node::hasNoChildren)
                    .filter(f -> f.getVersionNew().isEmpty())
                    .forEach(Feature::removeFeature);
                break;
            // Every other purpose keeps only installed leaves, because those runs act on existing
            // software.
            default:
                wizard.configuration().features().stream()
                    .filter(Node::hasNoChildren)
                    .filter(f -> !f.isInstalled())
                    .forEach(Feature::removeFeature);
                break;
        }
    }

    /**
     * This validator has no requirements, so it applies on every OS and for every purpose.
     */
    static final class AnyFeatureAvailableValidator extends DefaultValidator {
        private static final TString MSG_NONE_AVAILABLE =
            Translation.of("validation.feature.available.none");

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // disallow zero installable or upgradeable features
            context.features().stream()
                .filter(feature -> !feature.hasType(Feature.FeatureType.SYSTEM))
                .findAny()
                .orElseThrow(
                    () -> new ValidationException(MSG_NONE_AVAILABLE)
                );
        }
    }

    static final class SingularInstalledVersionValidator extends DefaultValidator {
        private static final TString MSG_MULTIPLE =
            Translation.of("validation.feature.version.installed.multiple");

        SingularInstalledVersionValidator() {
            addRequirement(
                OsRequirement.allowingLinux()
            );
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // Each call asks the target machine's software access for all versions of the key;
            // more than one counts as a duplicate.
            Predicate<String> multipleVersionsInstalled =
                key -> context.targetMachine().accessSoftware().readVersions(key).size() > 1;

            // disallow installed features with multiple versions on the machine
            List<String> featuresWithMultipleVersions = context.features().stream()
                // ignore DB features
                .filter(feature -> !(feature instanceof DBFeature))
                .filter(Feature::isInstalled)
                .map(Feature::getKey)
                .filter(multipleVersionsInstalled)
                .collect(Collectors.toList());

            // Only the first offending key is named in the error, even when several features
            // qualify.
            Iterator<String> iterator = featuresWithMultipleVersions.iterator();

            if (iterator.hasNext()) {
                String key = iterator.next();

                throw new ValidationException(
                    ValidationException.Severity.ERROR,
                    MSG_MULTIPLE.format(key)
                );
            }
        }
    }

    static final class UniformInstalledVersionValidator extends DefaultValidator {
        private static final TString MSG_DIFFERENT =
            Translation.of("validation.features.version.installed.different");

        /**
         * The set is filled once in the static initializer and only read afterwards by
         * isUpgradeable.
         */
        private static final Set<FeatureKey> NOT_UPGRADEABLE_FEATURES = new HashSet<>();

        static {
            // This adds every key FeatureKey.parse returns for a pattern formed from the
            // SERVER_HELP key followed by anything.
            NOT_UPGRADEABLE_FEATURES.addAll(
                FeatureKey.parse(
                    Pattern.compile(FeatureKey.SERVER_HELP.getKey() + ".*")
                )
            );
            NOT_UPGRADEABLE_FEATURES.add(FeatureKey.SERVER_SHARE);
            NOT_UPGRADEABLE_FEATURES.add(FeatureKey.SERVER_ADDONS);
            NOT_UPGRADEABLE_FEATURES.add(FeatureKey.SERVER_OUTLOOK_INT);
        }

        UniformInstalledVersionValidator() {
            addRequirement(
                OsRequirement.allowingLinux()
            );
        }

        /**
         * The comparison uses key strings, so a feature counts as upgradeable when its key equals
         * none of the excluded keys.
         */
        private static boolean isUpgradeable(Feature feature) {
            return NOT_UPGRADEABLE_FEATURES.stream()
                .map(FeatureKey::getKey)
                .noneMatch(feature.getKey()::equals);
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // report differing installed versions, ignoring features that are not upgradeable
            List<String> versions = context.features().stream()
                // ignore DB features
                .filter(feature -> !(feature instanceof DBFeature))
                .filter(Feature::isInstalled)
                .filter(UniformInstalledVersionValidator::isUpgradeable)
                .map(Feature::getVersionInstalled)
                .map(FeatureVersion::toString)
                .distinct()
                .collect(Collectors.toList());

            // Detected versions are logged before the check, so the log shows them even when
            // validation passes.
            LOGGER.log(context, Level.INFO, "Detected versions: " + String.join(", ", versions));

            // Versions are compared by their string form. For example, installed "10.0" and "9.3"
            // give two distinct entries and an INFO result; a single shared version passes.
            if (versions.size() > 1) {
                throw new ValidationException(ValidationException.Severity.INFO, MSG_DIFFERENT);
            }
        }
    }

    static final class RelevantAvailableVersionValidator extends DefaultValidator {
        private static final TString MSG_HIGHER =
            Translation.of("validation.feature.version.installed.higher");

        RelevantAvailableVersionValidator() {
            addRequirement(
                OsRequirement.allowingLinux()
            );
            addRequirement(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION)
            );
        }

        /**
         * Only installed SYSTEM features whose installed version compares greater than the new
         * version are reported.
         */
        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // report system features installed in a higher version than the available one
            List<Feature> features = context.features().stream()
                .filter(feature -> feature.hasType(Feature.FeatureType.SYSTEM))
                .filter(Feature::isInstalled)
                .filter(
                    feature -> (
                        feature.getVersionInstalled().compareTo(
                            feature.getVersionNew()
                        ) > 0
                    )
                )
                .collect(Collectors.toList());

            if (!features.isEmpty()) {
                // get() has a value because the list was just checked to be non-empty. For
                // example, features A at 10.1 and B at 10.2, both above a new 10.0, produce "A, B"
                // and "10.2".
                String maxVersion =
                    features.stream()
                        .map(Feature::getVersionInstalled)
                        .max(FeatureVersion::compareTo)
                        .get()
                        .toString();

                String strFeatures =
                    features.stream()
                        .map(Feature::getKey)
                        .collect(Collectors.joining(", "));

                throw new ValidationException(
                    ValidationException.Severity.INFO,
                    MSG_HIGHER.format(strFeatures, maxVersion)
                );
            }
        }
    }

    static final class AdandonedSystemFeatureValidator extends DefaultValidator {
        private static final TString MSG_ABANDONED =
            Translation.of("validation.features.version.installed.abandoned");

        /**
         * Both requirements must hold, so this check runs only for Linux installations.
         */
        AdandonedSystemFeatureValidator() {
            addRequirement(
                OsRequirement.allowingLinux()
            );
            addRequirement(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION)
            );
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            // warn that no upgradeable features, but only abandoned relevant ones exist
            List<Feature> features = context.features().stream()
                // ignore DB features
                .filter(feature -> !(feature instanceof DBFeature))
                .filter(Feature::isInstalled)
                .filter(
                    feature -> (
                        feature.getVersionInstalled().compareTo(
                            feature.getVersionNew()
                        ) <= 0
                    )
                )
                .collect(Collectors.toList());

            // The warning applies only when some installed feature is at or below its new version
            // and every such feature is of type SYSTEM.
            if (!features.isEmpty()
                && features.stream()
                    .map(Feature::getType)
                    .allMatch(Feature.FeatureType.SYSTEM::equals)) {
                String strFeatures =
                    features.stream()
                        .map(Feature::getKey)
                        .collect(Collectors.joining(", "));

                // In debug mode the warning surfaces as an INFO validation result; otherwise it is
                // only logged at FINEST and the validator returns normally.
                if (context.options().debug()) {
                    throw new ValidationException(
                        ValidationException.Severity.INFO,
                        MSG_ABANDONED.format(strFeatures)
                    );
                } else {
                    LOGGER.finest(context, MSG_ABANDONED.format(strFeatures));
                }
            }
        }
    }
}
