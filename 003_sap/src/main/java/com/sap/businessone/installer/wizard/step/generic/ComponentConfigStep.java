/*
 * Builds one deployment job per target machine from the selected features. onInitialize groups the
 * features by their MACHINE property and turns each one into an ILandscapeExecution.Component
 * through createComponent. It then starts one "DEPLOYCOMPONENTS" job per machine alias through
 * landscapeExecution. createComponent picks an install root and a silent-install command line by
 * feature key. It fills in the landscape address, port and credentials and, for server tools, the
 * database connection taken from the wizard parameters. The Landscape parameter is unmarshalled
 * once per initialization, and every component built in that pass shares it.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.information.FinishWebPanel;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.sld.model.ILandscapeExecution;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ComponentConfigStep extends DefaultInstallWizardStep {

    /**
     * Install root for the B1Client and B1DIAPI keys, and for the server tools path in every case;
     * otherwise createComponent starts from the x64 root below.
     */
    private static final String INSTALL_PATH_ROOT_X86 = "C:\\Program Files (x86)";

    private static final String INSTALL_PATH_ROOT_X64 = "C:\\Program Files";

    /**
     * Receives one jobStart call per machine alias each time the step initializes.
     */
    private final ILandscapeExecution landscapeExecution;

    public ComponentConfigStep(final InstallWizard wizard, final ILandscapeExecution landscapeExecution) {
        super(wizard, "installer-step-component-config");
        this.landscapeExecution = landscapeExecution;
        setCollector(InstallWizard.WizardMode.WEB, () -> new FinishWebPanel(wizard));
    }

    @Override
    protected void onInitialize() {
        // Keys are machine aliases. Each list keeps the order in which the selected features were
        // streamed.
        final Map<String, List<Feature>> features = new HashMap<>();
        wizard.configuration().features().getSelectedFeatures().stream().forEach(f -> {
            final String alias = f.getProperty("MACHINE");
            features.putIfAbsent(alias, new ArrayList<>());
            features.get(alias).add(f);
        });
        // With no selected features no job starts, and the Landscape parameter is never
        // unmarshalled.
        if (features.isEmpty()) {
            return;
        }

        final ParameterAccess parameters = wizard.configuration().parameters();
        final LandscapeData data = parameters.unmarshal(Parameter.Landscape, LandscapeData.class);

        for (final Map.Entry<String, List<Feature>> entry : features.entrySet()) {
            // Each feature is built with its whole machine group so that server tools can list
            // their sibling tools. When two components share a config param, the merge function
            // keeps the first, so a job gets one component per distinct config param.
            final Map<String, ILandscapeExecution.Component> components = entry.getValue().stream()
                    .map(f -> createComponent(f, entry.getValue(), data.getLandscape(), parameters))
                    .collect(Collectors.toMap(ILandscapeExecution.Component::getConfigParam, Function.identity(), (a, b) -> a));
            // The components are copied into an ArrayList because the map's value view is not a
            // List. The order of machines and of components within a job follows the maps, not the
            // selection order.
            this.landscapeExecution.jobStart("DEPLOYCOMPONENTS", entry.getKey(), new ArrayList<>(components.values()));
        }
    }

    /**
     * Base64 of the input's bytes in the given charset. For example, "ab" in UTF-16LE is the bytes
     * 61 00 62 00, which encode to "YQBiAA==". A null input fails at getBytes with a
     * NullPointerException.
     */
    private static String encode(final String input, final Charset charset) {
        return new String(Base64.getEncoder().encode(input.getBytes(charset)));
    }

    /**
     * Builds the command line from the effective feature key. Keys not handled in the switch get
     * the no-argument Component.
     */
    private static ILandscapeExecution.Component createComponent(final Feature feature, final Collection<Feature> allFeatures,
            final LandscapeData.LandscapeConnection landscape, final ParameterAccess parameters) {
        final StringBuilder commandLine = new StringBuilder(256);
        String installationLocation = INSTALL_PATH_ROOT_X64;
        // Hostname-specific features take their key and name from their parent, so they build the
        // same command line as the parent key would.
        final String id = feature.hasProperty("HOSTNAME-SPECIFIC") ? feature.parent().getKey() : feature.getKey();
        final String name = feature.hasProperty("HOSTNAME-SPECIFIC") ? feature.parent().getName() : feature.getName();
        final String status = feature.getPurpose().toString();
        // B1Client and B1DIAPI set the x86 root and then fall through to their 64-bit case, which
        // builds the line. For example, B1Client with landscape srv:30000 yields /s /v/qn
        // /z"C:\Program Files (x86)\SAP\SAP Business One*srv:30000".
        switch (id) {
        case "B1Client": {
            installationLocation = INSTALL_PATH_ROOT_X86;
        }
        case "B1Client64": {
            commandLine.append("/s /v/qn /z\"" + installationLocation + "\\SAP\\SAP Business One" + "*");
            commandLine.append(landscape.address() + ":" + landscape.port() + "\"");
            return new ILandscapeExecution.Component(id, name, Collections.emptyList(), commandLine.toString(), status);
        }

        case "B1DIAPI":
            installationLocation = INSTALL_PATH_ROOT_X86;
        case "B1DIAPI64": {
            commandLine.append("/s /v/qn /z\"" + installationLocation + "\\SAP\\SAP Business One DI API" + "*");
            commandLine.append(landscape.address() + ":" + landscape.port() + "\"");
            return new ILandscapeExecution.Component(id, name, Collections.emptyList(), commandLine.toString(), status);
        }

        case "B1ServerToolsDIServer":
        case "B1ServerToolsWorkflow":
        case "B1ServerToolsJobService":
        case "B1ServerToolsLicense": {
            // semicolon separated setup parameters for the server tools installer
            commandLine.append("/s /z\"ServerTools\\ServiceManager");
            // Every server tools feature on the machine is appended after ServiceManager in list
            // order, so all four server tools keys produce the same list of tools. Features with
            // other keys are skipped.
            for (final Feature f : allFeatures) {
                switch (f.getKey()) {
                case "B1ServerToolsDIServer": {
                    commandLine.append(",ServerTools\\B1DI_Server");
                    break;
                }
                case "B1ServerToolsWorkflow": {
                    commandLine.append(",ServerTools\\B1Workflow");
                    break;
                }
                case "B1ServerToolsJobService": {
                    commandLine.append(",ServerTools\\JobService");
                    break;
                }
                case "B1ServerToolsLicense": {
                    commandLine.append(",ServerTools\\LandscapeManagement\\B1License");
                    break;
                }
                }
            }
            // The remaining fields follow in a fixed order: the landscape user, its password as
            // Base64 of UTF-16LE, the two literal values, then two empty fields.
            commandLine.append(';');
            commandLine.append(landscape.user());
            commandLine.append(';');
            commandLine.append(encode(landscape.password(), Charset.forName("UTF-16LE")));
            commandLine.append(';');
            commandLine.append("0;");
            commandLine.append("2;");
            commandLine.append(';');
            commandLine.append(';');

            // HANA wins when both servers are set. It writes host:port, an empty field, then the
            // user and the password as stored. The MSSQL branch writes the server, an empty field,
            // the user and the Base64-encoded password.
            if (parameters.hasValue(Parameter.HanaDatabaseServer)) {
                commandLine.append(parameters.toString("%s:%s;;", Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort));
                commandLine.append(parameters.toString("%s;%s;", Parameter.HanaDatabaseUserID, Parameter.HanaDatabasePassword));
            } else if (parameters.hasValue(Parameter.MssqlDatabaseServer)) {
                commandLine.append(parameters.toString("%s;;", Parameter.MssqlDatabaseServer));
                commandLine.append(parameters.toString("%s;%s;",
                        Parameter.MssqlDatabaseUserID,
                        encode(parameters.getValue(Parameter.MssqlDatabasePassword), Charset.forName("UTF-16LE"))));
            } else {
                // Each of the three branches writes exactly four semicolons, so the fields after
                // them land in the same position whichever database is configured.
                commandLine.append(";;;;");
            }
            commandLine.append(";;;");
            // The ServerTools install path always uses the x86 root, whatever the component key.
            commandLine.append(INSTALL_PATH_ROOT_X86 + "\\SAP\\SAP Business One ServerTools\\;");
            commandLine.append(landscape.address() + ";");
            commandLine.append(landscape.port() + ";");
            commandLine.append("\"");
            return new ILandscapeExecution.Component(id, name, Collections.emptyList(), commandLine.toString(), status);
        }
        }
        return new ILandscapeExecution.Component();
    }
}
