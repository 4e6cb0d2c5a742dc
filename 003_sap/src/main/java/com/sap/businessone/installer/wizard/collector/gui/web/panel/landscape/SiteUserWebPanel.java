/*
 * Presents a wizard page where the user picks a site user from a combo box and enters its
 * password, then stores both as configuration parameters. The constructor lays out a two-column
 * table: an info text, then two labelled input rows. onInitialize fills the combo from the stored
 * landscape data. collectData copies the selection and the password into the parameter store.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebComboBox;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebPassword;

public final class SiteUserWebPanel extends AbstractWebPanel {

    private static final TString TXT_TITLE = Translation.of("SiteUser.WebPanel.title");
    private static final TString TXT_INFO = Translation.of("SiteUser.WebPanel.info");

    private static final TString TXT_CRED_USER = Translation.of("SiteUser.WebPanel.credentials.user");
    private static final TString TXT_CRED_PASSWORD = Translation.of("SiteUser.WebPanel.credentials.password");

    private final WebLabel txtInfo;
    private final WebComboBox<String> comboUser;
    private final WebPassword txtPassword;

    public SiteUserWebPanel(InstallWizard wizard) {
        super(wizard);

        setTitle(TXT_TITLE.toString());

        txtInfo = new WebLabel(TXT_INFO.toString());

        comboUser = new WebComboBox<>();
        comboUser.setName("username");

        txtPassword = new WebPassword();
        txtPassword.setName("password");

        // Each row has two columns, a label in the first and its input in the second. The
        // Integer.MAX_VALUE span gives the info label whatever is left of its row, here both
        // columns. Each empty row is a blank label that also spans both columns.
        addLayout(new WebTableLayout(2))
            .addEmptyRow()
            .addRow(row -> row.add(txtInfo, Integer.MAX_VALUE))
            .addEmptyRow()
            .addRow(row -> {
                row.add(new WebLabel(TXT_CRED_USER.toString()));
                row.add(comboUser);
            }).addRow(row -> {
                row.add(new WebLabel(TXT_CRED_PASSWORD.toString()));
                row.add(txtPassword);
            });
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = wizard.configuration()
                                                 .parameters();

        // Reads the Landscape parameter into a LandscapeData object. Each entry that getSldUsers
        // yields becomes one combo option, in the order it is yielded.
        final LandscapeData data = parameters.unmarshalOrNew(Parameter.Landscape, LandscapeData.class);
        data.getSldUsers().forEach(comboUser::addOption);
    }

    @Override
    public void collectData() {
        final ParameterAccess parameters = wizard.configuration()
                                                 .parameters();

        // Both values are written as they are at the time of the call, with no check for an empty
        // selection or an empty password.
        parameters.setValue(Parameter.SiteUserID, comboUser.getSelected());
        parameters.setValue(Parameter.SiteUserPassword, txtPassword.getPassword());
    }
}
