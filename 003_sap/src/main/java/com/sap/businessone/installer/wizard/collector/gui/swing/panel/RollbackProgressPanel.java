/*
 * Progress page for a rollback run that reuses ActionProgressPanel. It only changes the wizard
 * buttons around the run and reports itself as a rollback.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;

public final class RollbackProgressPanel extends ActionProgressPanel {

	private static final long serialVersionUID = 1L;

	public RollbackProgressPanel(InstallWizard wizard) {
		super(wizard);
	}

	@Override
	public String getTitle() {
		return Translation.getString("InstallProgressPanel.title.rollback");
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		// Previous is hidden and Next disabled, so the user can neither go back nor move on while
		// the rollback runs.
		setupButton(ButtonKey.PREVIOUS, button -> button.setVisible(false));
		setupButton(ButtonKey.NEXT, button -> button.setEnabled(false));
	}

	@Override
	protected void onProgressStart() {
	}

	@Override
	protected void onProgressFinish() {
		// When the run finishes, Next is re-enabled and Cancel hidden, which leaves Next as the
		// only way off the page.
		setupButton(ButtonKey.NEXT, button -> button.setEnabled(true));
		setupButton(ButtonKey.CANCEL, button -> button.setVisible(false));
	}

	@Override
	protected boolean isRollback() {
		return true;
	}
}
