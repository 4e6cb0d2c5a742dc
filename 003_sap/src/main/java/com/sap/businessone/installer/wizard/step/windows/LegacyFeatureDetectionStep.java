/*
 * Detects features installed by the older InstallShield setup and records their installed versions
 * on the wizard's feature tree. onInitialize loads the installations matrix from the unpacked
 * setup files. For each leaf feature the matrix knows, update finds the product GUID in the
 * registry, reads the version from listed files or from registry values, and stores it; MSI
 * features also get a legacy uninstaller command on their product. The SLD matrix entry is also
 * used to take the installation folder parameter from the registry, and a detected SLD can pass
 * its version to the extension manager feature.
 */
package com.sap.businessone.installer.wizard.step.windows;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.data.SBOInstallationsMatrix;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LegacyFeatureDetectionStep extends DefaultInstallWizardStep {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(LegacyFeatureDetectionStep.class);

    /**
     * Reads ten digits as groups of 1, 2, 3, 2 and 2; both version readers below build strings of
     * this shape before parsing.
     */
    private static final Pattern PATTERN_VERSION = Pattern.compile("(\\d{1})(\\d{2})(\\d{3})(\\d{2})(\\d{2})");

    private static final String MATRIX_FOLDER = "Installation Directory\\SAP Business One SetupFiles\\support\\conf";
    private static final String MATRIX_FILE = "SBO_Installations_Matrix.xml";
        
    private static final String REG_KEY_UNINSTALL = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";

    public LegacyFeatureDetectionStep(final InstallWizard wizard) {
        super(wizard, "installer-step-detection-of-features-installshield");
        setRequirement(WizardRequirement.allowing(
                InstallWizard.WizardPurpose.INSTALLATION,
                InstallWizard.WizardPurpose.COMPONENT_DETECTION));
    }

    @Override
    protected void onInitialize() {

        SBOInstallationsMatrix matrix = loadMatrix(getMachine());

        // Only leaf features are looked up, and only those the matrix has a component for are
        // updated.
        wizard.configuration().features().stream()
                .filter(Node::hasNoChildren)
                .forEach(feature -> matrix.getComponent(feature.getKey())
                .ifPresent(component -> update(feature, component)));

        // take the installation folder of an installed SLD from the registry
        matrix.getComponent(FeatureKey.SLD).ifPresent(component -> {
            Platform platform = component.getPlatform();
            // The registry value named after the component under the sap uninstall key holds the
            // product GUID, which in turn names the product's own uninstall key. A blank GUID, a
            // blank location or a location missing on disk leaves the installation folder
            // unchanged.
            String regGuid = queryRegistry(platform, REG_KEY_UNINSTALL + "sap", component.getRegistryName());
            if (regGuid.trim().isEmpty()) {
                return;
            }
            String location = queryRegistry(platform, REG_KEY_UNINSTALL + regGuid, "InstallLocation");
            if (location.trim().isEmpty() || !wizard.getMachine().accessFilesystem().exists(location)) {
                return;
            }
            wizard.configuration().parameters().setValue(Parameter.InstallationFolder, location);
        });
    }

    private static SBOInstallationsMatrix loadMatrix(final Machine machine) {

        // The matrix sits below the folder named by TEMP_DIR. The file is read as UTF-16 and its
        // lines are joined with no separator before unmarshalling, so line breaks are dropped from
        // the XML text.
        String tmpPath = machine.accessShell().getEnv("TEMP_DIR");
        Path matrixPath = machine.accessFilesystem().getPath(tmpPath, MATRIX_FOLDER, MATRIX_FILE);

        try {
            List<String> data = Files.readAllLines(matrixPath, Charset.forName("utf-16"));
            return InstallerUtils.unmarshal(SBOInstallationsMatrix.class, String.join("", data));
        } catch (IOException ex) {
            // A read failure is only logged, and the caller continues with a default-constructed
            // matrix.
            LOGGER.severe(machine, ex.getMessage());
        }

        return new SBOInstallationsMatrix();
    }

    private void update(final Feature feature, SBOInstallationsMatrix.Component component) {

        // A component bound to a Windows service is detected only while that service is
        // registered.
        if (component.hasService() && !isServiceRegistered(component.getServiceName())) {
            return;
        }

        LOGGER.finest(wizard, "Detecting old version of " + feature);

        Platform platform = component.getPlatform();
        String regGuid = queryRegistry(platform, REG_KEY_UNINSTALL + "sap", component.getRegistryName());
        // Without a GUID under the sap key the feature gets no installed version.
        if (regGuid.isEmpty()) {
            return;
        }

        String location = queryRegistry(platform, REG_KEY_UNINSTALL + regGuid, "InstallLocation");

        // Version files listed for this GUID take precedence and are resolved against the registry
        // install location; otherwise the version comes from registry values.
        Optional<Version> version = component.hasVersionFiles(regGuid)
                ? readFileVersion(location, component.getVersionFiles(regGuid))
                : readRegistryVersion(platform, regGuid);

        version.map(FeatureVersion::new).ifPresent(fv -> {
            feature.setVersionInstalled(fv);
            // Only MsiFeature instances carry a product, so other feature types just get the
            // installed version.
            Optional.of(feature)
                    .filter(f -> MsiFeature.class.isInstance(f))
                    .map(MsiFeature.class::cast)
                    .map(MsiFeature::getProduct)
                    .ifPresent(product -> product.setLegacyUninstaller(getUninstaller(platform, regGuid, fv)));
        });

        if (FeatureKey.SLD.getKey().equals(feature.getKey())) {

            wizard.configuration().features().find(FeatureKey.EXTENSION_MANAGER).ifPresent(exm -> {

                // Asks setup-console.exe for the install state of the ExtensionManager feature
                // under the SLD product GUID. Only exit code 3 copies the SLD version to the
                // extension manager; any other result leaves it unchanged.
                ReturnValue exmState = useMsiTool("-installstate", "-productId", regGuid, "-feature", "ExtensionManager");

                if (exmState.hasCode(3)) {
                    version.map(FeatureVersion::new).ifPresent(exm::setVersionInstalled);
                }
            });
        }
    }

    private Optional<Version> readRegistryVersion(final Platform platform, final String regGuid) {

        // Concatenates the two registry values and appends "00"; for example "920001" and "12"
        // give "9200011200", which PATTERN_VERSION splits as 9, 20, 001, 12, 00.
        String strVersion = Stream.of("B1Version", "B1VersionSpecialBuild")
                .map(name -> queryRegistry(platform, REG_KEY_UNINSTALL + regGuid, name))
                .collect(Collectors.joining());

        return Version.parse(strVersion + "00", PATTERN_VERSION);
    }

    private Optional<Version> readFileVersion(final String root, final Collection<String> files) {
        // Tries the files in collection order and stops at the first one that yields a parsable
        // version, so later files are not queried.
        return files.stream()
                .map(file -> root + "\\" + file)
                .map(this::readFileVersion)
                .filter(Optional::isPresent).map(Optional::get)
                .findFirst();
    }

    private Optional<Version> readFileVersion(final String file) {

        // A missing file yields empty without starting PowerShell.
        if (!getMachine().accessFilesystem().exists(file)) {
            return Optional.empty();
        }

        // single quotes are doubled inside the PowerShell string literal
        ShellCommand cmd = new ShellCommand()
                .setDescription("GetVersionInfo(%s)", file)
                .addArgument("powershell")
                .addArgument("-Command")
                .addArgument(new StringBuilder()
                        .append("$INFO = [System.Diagnostics.FileVersionInfo]::GetVersionInfo('").append(file.replace("'", "''")).append("');")
                        .append(" Write-Host ('{0}.{1}.00' -f $INFO.ProductVersion, $INFO.SpecialBuild)")
                        .toString());

        // The script prints ProductVersion, SpecialBuild and "00" joined by dots; for example
        // "9.20.001" and "12" print "9.20.001.12.00", which becomes "9200011200" once the dots are
        // removed below.
        ReturnValue result = getMachine().accessShell().execute(cmd);

        // A non-zero exit code passes an empty string to Version.parse.
        String version = result.hasCode(0) ? result.getOutput().trim().replace(".", "") : "";
        return Version.parse(version, PATTERN_VERSION);
    }

    private boolean isServiceRegistered(final String serviceName) {
        ReturnValue result = getMachine().accessShell().execute("powershell", "-command", "Get-Service | Where-Object {$_.Name -eq '" + serviceName.replace("'", "''") + "'}");
        // Requires exit code 0 and more than one output line, so a run that prints at most one
        // line counts as not registered.
        return result.hasCode(0) && result.getOutputLines().size() > 1;
    }

    private String[] getUninstaller(final Platform platform, final String featureRegistryKey, final FeatureVersion version) {

        List<String> command = new ArrayList<>();

        // Products below 9.20 PL00 get dash-style silent switches with a response file under
        // TEMP_DIR; later ones get slash-style switches with an uninstall argument.
        boolean before920 = version.compareTo(FeatureVersion.V920_PL00) < 0;

        // The setup.exe path uses the product GUID under InstallShield Installation Information,
        // in Program Files (x86) for X86 products and Program Files otherwise.
        String pathToSetupExe = new StringBuilder()
                .append("c:\\Program Files")
                .append(platform == Platform.X86 ? " (x86)" : "")
                .append("\\InstallShield Installation Information\\")
                .append(featureRegistryKey)
                .append("\\setup.exe")
                .toString();

        command.add(pathToSetupExe);

        if (before920) {
            command.add("-s");
            command.add("-f1" + getMachine().accessShell().getEnv("TEMP_DIR") + "\\B1SetupFiles\\support\\conf\\ST_unistallation.iss");
        } else {
            command.add("/s");
            command.add("/z\"uninstall;\"");
        }

        return command.stream().toArray(String[]::new);
    }

    private String queryRegistry(final Platform platform, final String path, final String key) {
        // Reads a string value through system access, choosing the registry view by the
        // component's platform key.
        return getMachine().accessSystem().readRegistryString(platform.getPlatformKey(), path, key);
    }

    private ReturnValue useMsiTool(final String... args) {

        ShellAccess shell = wizard.getMachine().accessShell();

        // Runs setup-console.exe from the folder in INSTALL_SCRIPT_TEMP_DIR with the given
        // arguments appended in order; the description repeats those arguments.
        ShellCommand command = new ShellCommand(5000L)
                .setDescription("setup-console.exe, " + String.join(", ", Arrays.asList(args)))
                .addArgument(shell.getEnv("INSTALL_SCRIPT_TEMP_DIR") + "\\setup-console.exe")
                .addArgument(Arrays.asList(args));

        return shell.execute(command);
    }
}
