/*
 * Web-mode wizard page that lets the user choose between a test run and a real setup, storing the
 * choice as the wizard purpose. When shown, the panel preselects a radio button from the current
 * purpose. When data is collected, it writes the purpose back.
 */
package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebButtonGroup;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebRadioButton;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

public class SetupTypeWebStep extends DefaultInstallWizardStep {

  public SetupTypeWebStep(InstallWizard wizard) {
    super(wizard, "web-step-setup-type-selection");
    // A collector is set only for WEB mode, supplied as a factory that builds the panel.
    setCollector(InstallWizard.WizardMode.WEB, () -> new SetupTypeWebPanel(wizard));
  }

  final static class SetupTypeWebPanel extends AbstractWebPanel {

    private final WebRadioButton optionTest;
    private final WebRadioButton optionSetup;

    SetupTypeWebPanel(InstallWizard wizard) {
      super(wizard);
      setTitle(Translation.getString("SetupType.WebPanel.title"));

      optionTest = new WebRadioButton();
      optionTest.setName("option-test");
      optionSetup = new WebRadioButton();
      optionSetup.setName("option-setup");
      // Groups the two radio buttons as one choice. Should both ever read as selected, collectData
      // applies INSTALLATION last, so it wins.
      WebButtonGroup.create(optionTest, optionSetup);

      // Two-column table: each option is a bold label beside its button. An info row follows with
      // its first column left empty, so the text sits under the label rather than under the
      // button.
      addLayout(new WebTableLayout(2))
          .addEmptyRow()
          .addRow(row -> {
            WebLabel lblTest = new WebLabel(Translation.getString("SetupType.WebPanel.option.test"));
            lblTest.setFontWeight("bold");
            row.add(optionTest);
            row.add(lblTest);
          })
          .addRow(row -> {
            row.addEmptyColumn();
            row.add(new WebLabel(Translation.getString("SetupType.WebPanel.option.test.info")));
          })
          .addEmptyRow()
          .addRow(row -> {
            WebLabel lblSetup = new WebLabel(Translation.getString("SetupType.WebPanel.option.setup"));
            lblSetup.setFontWeight("bold");
            row.add(optionSetup);
            row.add(lblSetup);
          })
          .addRow(row -> {
            row.addEmptyColumn();
            row.add(new WebLabel(Translation.getString("SetupType.WebPanel.option.setup.info")));
          });
    }

    @Override
    protected void onDisplay() {
      OptionsAccess options = wizard.configuration().options();
      // Hides the Previous button on this page, so the user has no back navigation from this step.
      setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
      // INSTALLATION preselects the setup option and VERIFICATION the test option. Any other
      // purpose leaves both buttons unselected.
      switch (options.wizardPurpose()) {
        case INSTALLATION:
          optionSetup.setSelected(true);
          break;
        case VERIFICATION:
          optionTest.setSelected(true);
          break;
        default:
      }
    }

    @Override
    public void collectData() {
      OptionsAccess options = wizard.configuration().options();
      if (optionTest.isSelected()) {
        options.set(InstallWizard.WizardPurpose.VERIFICATION);
      }
      if (optionSetup.isSelected()) {
        options.set(InstallWizard.WizardPurpose.INSTALLATION);
      }
    }
  }
}
