/*
 * Collects where database backups are written: a default folder on the database server, a folder
 * the user enters on that server, or a network folder, with a location text box that is shown only
 * for the last two. onDisplay rebuilds the panel from the DatabaseBackupOption and
 * DatabaseBackupLocation parameters and offers only the default choice when a HANA server
 * parameter has a value. collectData clears both parameters and writes back the selected option
 * and, where one applies, the location. The action command strings "default", "folder" and
 * "network" are shared by the radio buttons, the stored parameter and both switches, so a change
 * to one must be made in all of them.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel.database;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.AbstractWebButton;
import com.sap.businessone.installer.wizard.gui.component.WebButtonGroup;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebRadioButton;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;

import java.util.stream.Stream;

public final class DatabaseBackupWebPanel extends AbstractWebPanel {
    /**
     * collectData reads the chosen option through this group rather than through the three radio
     * buttons.
     */
    private final WebButtonGroup buttonGroup;

    private final WebRadioButton optionDefault;
    private final WebRadioButton optionFilesystem;
    private final WebRadioButton optionNetwork;

    private final WebLabel lblLocation;
    private final WebTextbox txtLocation;

    public DatabaseBackupWebPanel(final InstallWizard wizard) {
        super(wizard);
        setTitle("Backup Settings");

        // The action command set on each radio button is the exact value stored in
        // DatabaseBackupOption and matched in onDisplay.
        this.optionDefault = new WebRadioButton("Use the default folder on the database server");
        this.optionDefault.setName("option-default");
        this.optionDefault.setActionCommand("default");
        this.optionFilesystem = new WebRadioButton("Enter a folder on the database server");
        this.optionFilesystem.setName("option-filesystem");
        this.optionFilesystem.setActionCommand("folder");
        this.optionNetwork = new WebRadioButton("Enter a network folder");
        this.optionNetwork.setName("option-network");
        this.optionNetwork.setActionCommand("network");
        this.buttonGroup = WebButtonGroup.create(optionDefault, optionFilesystem, optionNetwork);

        final WebLabel lblInfo = new WebLabel("Specify the folder where you want to store the backup files");
        this.lblLocation = new WebLabel("Location");
        this.txtLocation = new WebTextbox();
        this.txtLocation.setName("location");

        // Two columns: the info label spans the whole row, each option spans both columns, and the
        // last row pairs the location label with its text box.
        this.addLayout(new WebTableLayout(2))
                .addEmptyRow()
                .addRow(row -> row.add(lblInfo, Integer.MAX_VALUE))
                .addEmptyRow()
                .addRow(row -> row.add(optionDefault, 2))
                .addRow(row -> row.add(optionFilesystem, 2))
                .addRow(row -> row.add(optionNetwork, 2))
                .addEmptyRow()
                .addRow(row -> {
                    row.add(lblLocation);
                    row.add(txtLocation);
                });

        // Clicking the default option hides the location but keeps its text, so switching back to
        // a folder option shows what was typed before.
        optionDefault.addClickListener(event -> showLocation(false));
        optionFilesystem.addClickListener(event -> showLocation(true));
        optionNetwork.addClickListener(event -> showLocation(true));
    }

    /**
     * Label and text box are toggled together so they are always either both shown or both hidden.
     */
    private void showLocation(final boolean visible) {
        Stream.of(lblLocation, txtLocation).forEach(cmp -> cmp.setVisible(visible));
    }

    @Override
    protected void onDisplay() {
        final ParameterAccess parameters = configuration().parameters();

        // Show all options
        Stream.of(optionDefault, optionFilesystem, optionNetwork).forEach(cmp -> cmp.setVisible(true));

        // The options are reset to visible on every display, so options hidden here come back on a
        // later visit once the HANA server parameter has no value.
        if (parameters.hasValue(Parameter.HanaDatabaseServer)) {
            // Only the default backup location is offered for HANA
            Stream.of(optionFilesystem, optionNetwork).forEach(cmp -> cmp.setVisible(false));
        }

        // Only the folder options load the stored location into the text box. A value matching
        // none of the three commands leaves the selection and location visibility as they were.
        switch (parameters.getValue(Parameter.DatabaseBackupOption)) {
            case "default":
                optionDefault.setSelected(true);
                showLocation(false);
                break;
            case "folder":
                optionFilesystem.setSelected(true);
                txtLocation.setText(parameters.getValue(Parameter.DatabaseBackupLocation));
                showLocation(true);
                break;
            case "network":
                optionNetwork.setSelected(true);
                txtLocation.setText(parameters.getValue(Parameter.DatabaseBackupLocation));
                showLocation(true);
                break;
        }
    }

    @Override
    public void collectData() {
        final ParameterAccess parameters = configuration().parameters();
        // Clearing first means a stale location is dropped when "default" is chosen, and nothing
        // is stored when no option is selected.
        parameters.clear(Parameter.DatabaseBackupOption, Parameter.DatabaseBackupLocation);

        // With no radio button selected the option becomes "", which matches no case, so both
        // parameters stay cleared.
        final String option = buttonGroup.getSelected().map(AbstractWebButton::getActionCommand).orElse("");
        // "folder" and "network" fall through into "default". Network with location X stores
        // Location=X and Option=network, while default stores only Option=default.
        switch (option) {
            case "folder":
            case "network":
                parameters.setValue(Parameter.DatabaseBackupLocation, txtLocation.getText());
            case "default":
                parameters.setValue(Parameter.DatabaseBackupOption, option);
                break;
        }
    }
}
