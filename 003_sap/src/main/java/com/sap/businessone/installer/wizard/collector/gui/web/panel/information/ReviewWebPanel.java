/*
 * Builds a read-only summary of the collected settings as a Parameter/Value table, rebuilt on
 * every display before the user starts the run. onDisplay takes one of two paths. If a remote
 * machine type is set, it shows the remote machine details. Otherwise it shows the installation
 * folders, the selected non-system features grouped by machine, and the database server settings.
 * Every value row goes through addReviewRow, whose Parameter overload looks up the value and masks
 * it when the key is sensitive, and parentsOf builds the ancestor label shown beside each feature.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel.information;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class ReviewWebPanel extends AbstractWebPanel {
    /**
     * The table that onDisplay rebuilds, kept apart from the single spacer layout added above it.
     * Its height is capped at 280.
     */
    private final WebTableLayout layout;

    public ReviewWebPanel(final InstallWizard wizard) {
        super(wizard);
        this.setTitle("Review");

        this.layout = new WebTableLayout("table_wrap", 2);
        this.layout.setMaxHeight(280);

        this.addLayout(new WebTableLayout(1))
                .addEmptyRow();

        this.addLayout(layout);
    }

    @Override
    protected void onDisplay() {
        setupButtons();
        final ParameterAccess parameters = configuration().parameters();

        // Clearing first keeps repeated visits to this panel from stacking duplicate rows.
        layout.clear();
        layout.addHeader(row -> {
            row.add(new WebLabel("Parameter"));
            row.add(new WebLabel("Value"));
        });

        // The remote machine summary and the local installation summary never appear together.
        if (parameters.hasValue(Parameter.BootstrapRemoteMachineType)) {
            addReviewRow("Machine Type", Parameter.BootstrapRemoteMachineType);
            addReviewRow("Machine Name", Parameter.BootstrapRemoteMachineAddress);
            addReviewRow("Machine Description", Parameter.BootstrapRemoteMachineDescription);
            addReviewRow("User Login", Parameter.BootstrapRemoteMachineUser);
            addReviewRow("User Password", Parameter.BootstrapRemoteMachinePassword);

            if (parameters.hasValue(Parameter.BootstrapRemoteMachineSSLCommonName)) {
                addReviewRow("Certificate", Parameter.BootstrapRemoteMachineSSLCommonName);
            }
            if (parameters.hasValue(Parameter.BootstrapRemoteMachineSSLCAFile)) {
                addReviewRow("Certificate Path", Parameter.BootstrapRemoteMachineSSLCAFile);
            }
        } else {
            if (parameters.hasValue(Parameter.InstallationFolder)) {
                addReviewTitle("Installation");

                // A set, so each platform's fixed folder row appears at most once however many MSI
                // features share it.
                final Set<Platform> platforms = configuration().features()
                        .getSelectedFeatures()
                        .stream()
                        .filter(MsiFeature.class::isInstance)
                        .map(MsiFeature.class::cast)
                        .map(MsiFeature::getPlatform)
                        .collect(Collectors.toSet());

                // Fixed default folders for the selected MSI platforms
                if (platforms.contains(Platform.X86)) {
                    addReviewRow("Installation folder (32-bit)", "C:\\Program Files (x86)\\SAP");
                }
                if (platforms.contains(Platform.X64)) {
                    addReviewRow("Installation folder (64-bit)", "C:\\Program Files\\SAP");
                }
                if (parameters.hasValue(Parameter.InstallationFolder)) {
                    addReviewRow("Installation folder", Parameter.InstallationFolder);
                }

                addEmptyRow();
            }

            // TreeMap orders the machine groups by alias, and features keep their selection order
            // within each group. Features with an empty alias sort first.
            final Map<String, List<Feature>> features = new TreeMap<>();
            configuration().features()
                    .getSelectedFeatures()
                    .stream()
                    .filter(f -> !f.hasType(Feature.FeatureType.SYSTEM))
                    .forEach(f -> {
                        String machine = f.getProperty("MACHINE");
                        features.putIfAbsent(machine, new ArrayList<>());
                        features.get(machine).add(f);
                    });

            for (final String alias : features.keySet()) {
                // An alias "srv1" produces the title suffix " [srv1]". An empty alias adds
                // nothing.
                String title = alias.isEmpty() ? "" : " [" + alias + "]";
                addReviewTitle(Translation.getString("Review.grid.entry.features.title") + title);
                for (final Feature feature : features.get(alias)) {
                    // Ancestor names are joined with " - ". With A the root of B and B the parent
                    // of C, feature C is labelled "B".
                    String parents = parentsOf(feature, new LinkedList<>()).stream().map(Feature::getName).collect(Collectors.joining(" - "));
                    // The feature's ID property is shown, falling back to its name when there is
                    // none.
                    String name = feature.getProperty("ID", feature.getName());
                    addReviewRow(parents, name);
                }
            }

            // The server panel's collectData clears both families and sets at most one, so after
            // it runs at most one of the two database blocks appears.
            if (parameters.hasValue(Parameter.MssqlDatabaseServer)) {
                addEmptyRow();
                addReviewTitle("Database Server");
                addReviewRow("DB Server Type", "MSSQL");
                addReviewRow("Server Host", Parameter.MssqlDatabaseServer);

                // With a trusted connection, no user or password rows are added.
                if (parameters.asBoolean(Parameter.MssqlDatabaseTrustedConnection)) {
                    addReviewRow("Trusted Connection", "Yes");
                } else {
                    addReviewRow("Trusted Connection", "No");
                    addReviewRow("User", Parameter.MssqlDatabaseUserID);
                    addReviewRow("Password", Parameter.MssqlDatabasePassword);
                }
            }

            if (parameters.hasValue(Parameter.HanaDatabaseServer)) {
                addEmptyRow();
                addReviewTitle("Database Server");
                addReviewRow("DB Server Type", "HANA");
                addReviewRow("Server Host", Parameter.HanaDatabaseServer);
                addReviewRow("Server Port", Parameter.HanaDatabaseServerPort);
                addReviewRow("User", Parameter.HanaDatabaseUserID);
                addReviewRow("Password", Parameter.HanaDatabasePassword);
            }
        }
    }

    // Collects the ancestors of a feature, top-most first, leaving out the root
    private static List<Feature> parentsOf(final Feature feature, Deque<Feature> data) {
        // Tracing C (parent B, root A): B is pushed, then A, giving [A, B]. At the root, A is
        // removed, leaving [B].
        if (!feature.hasParent()) {
            data.removeFirst();
            return new LinkedList<>(data);
        }
        data.addFirst(feature.parent());
        return parentsOf(feature.parent(), data);
    }

    /**
     * Only the next button is changed, relabelled as start. Other buttons keep their current
     * state.
     */
    private void setupButtons() {
        setupButton(ButtonAccess.ButtonKey.NEXT, button -> {
            button.setText(Translation.getString("InstallWizardFrame.btn.start"));
        });
    }

    private void addEmptyRow() {
        layout.addEmptyRow();
    }

    private void addReviewTitle(final String text) {
        WebLabel title = new WebLabel(text);
        title.setFontWeight("bold");

        layout.addRow(row -> row.add(title, 2));
    }

    private void addReviewRow(final String description, final String value) {
        layout.addRow(row -> {
            row.add(new WebLabel(description));
            row.add(new WebLabel(value));
        });
    }

    private void addReviewRow(final String description, final String value, final boolean sensitive) {
        // Sensitive values are shown as five asterisks, whatever their length.
        addReviewRow(description, sensitive ? "*****" : value);
    }

    private void addReviewRow(final String description, final Parameter key) {
        // Reads the current parameter value on each call and masks it when the key reports itself
        // as sensitive.
        addReviewRow(description, configuration().parameters().getValue(key), key.isSensitive());
    }
}
