/*
 * Collects the site user name and password for the landscape setup and writes them into the
 * wizard's parameters. The constructor builds a fixed form: a hyperlink pane whose link runs
 * openAdminGuide, a read-only user id field and two password fields, all placed with GroupLayout.
 * onInitialize fills the fields from the parameters and shows the second password field only when
 * no site user password is stored yet. collectData later copies the field values back, so the
 * visibility chosen at initialization decides where the second stored password comes from.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Component;
import java.util.List;
import java.util.Optional;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public final class SiteUserPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel lblSiteUserId;
	private final JLabel lblPassword1;
	private final JLabel lblPassword2;
	private final JTextField txtSiteUserId;
	private final JPasswordField pwdPassword1;
	private final JPasswordField pwdPassword2;

	public SiteUserPanel(InstallWizard wizard) {
		super(wizard);

		// The link is bound to openAdminGuide through a method reference, so the guide is looked
		// up when the link is clicked, not when the panel is built.
		HyperlinkPane hlpnInfo = new HyperlinkPane(wizard.getMachine());
		hlpnInfo.setText(Translation.getString("SiteUserPanel.hlpn.info"));
		hlpnInfo.setHyperlink(Translation.getString("SiteUserPanel.hlpn.info.link"), this::openAdminGuide);
		hlpnInfo.setEditable(false);

		lblSiteUserId = new JLabel(Translation.getString("SiteUserPanel.lbl.user"));
		lblPassword1 = new JLabel(Translation.getString("SiteUserPanel.lbl.password1"));
		lblPassword2 = new JLabel(Translation.getString("SiteUserPanel.lbl.password2"));

		txtSiteUserId = new JTextField();
		// The user id is shown but cannot be edited; onInitialize writes a fixed value into it and
		// collectData stores whatever it holds.
		txtSiteUserId.setEditable(false);

		pwdPassword1 = new JPasswordField();
		pwdPassword2 = new JPasswordField();

		// Each password field gets its own ReconfigurationListener for the same SiteUserPassword
		// parameter, registered as an ancestor listener, so it is notified when the field is added
		// to or removed from a displayed hierarchy.
		pwdPassword1.addAncestorListener(new ReconfigurationListener(wizard, Parameter.SiteUserPassword));
		pwdPassword2.addAncestorListener(new ReconfigurationListener(wizard, Parameter.SiteUserPassword));

		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addContainerGap()
							.addComponent(hlpnInfo, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE))
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addGap(41)
							.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lblSiteUserId)
								.addComponent(lblPassword1)
								.addComponent(lblPassword2))
							.addGap(49)
							.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING, false)
								.addComponent(pwdPassword2)
								.addComponent(pwdPassword1)
								.addComponent(txtSiteUserId, GroupLayout.PREFERRED_SIZE, 206,
									GroupLayout.PREFERRED_SIZE))))
					.addContainerGap()));
		layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
			.addGroup(layoutOfMainPanel.createSequentialGroup()
				.addContainerGap()
				.addComponent(hlpnInfo, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
				.addGap(46)
				.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
					.addComponent(lblSiteUserId)
					.addComponent(txtSiteUserId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addGap(18)
				.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
					.addComponent(lblPassword1)
					.addComponent(pwdPassword1, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
				.addGap(18)
				.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
					.addComponent(lblPassword2)
					.addComponent(pwdPassword2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addContainerGap(106, Short.MAX_VALUE)));
		// All three input fields are linked on both axes, so they share one size and stay aligned
		// in a single column.
		layoutOfMainPanel
			.linkSize(SwingConstants.VERTICAL, new Component[] { txtSiteUserId, pwdPassword1, pwdPassword2 });
		layoutOfMainPanel.linkSize(SwingConstants.HORIZONTAL, new Component[] { txtSiteUserId, pwdPassword1, pwdPassword2 });

		setLayout(layoutOfMainPanel);
	}

	/**
	 * Prefixes each configured admin guide path with the ORIG_PATH environment value by plain
	 * string concatenation and opens the first result that exists on the machine's filesystem,
	 * trying entries in list order and stopping at the first hit. For example, an ORIG_PATH of
	 * /opt/setup and an entry of /doc/guide.pdf give /opt/setup/doc/guide.pdf; no separator is
	 * inserted, so entries must carry their own leading one.
	 */
	@SuppressWarnings("resource")
	private void openAdminGuide() {
		String origPath = wizard.getMachine().accessShell().getEnv("ORIG_PATH");
		List<String> paths = configuration().parameters().asList(Parameter.PathToAdminGuide);
		Optional<String> guidePath = paths.stream()
			.map(path -> origPath + path)
			.filter(wizard.getMachine().accessFilesystem()::exists)
			.findFirst();
		if (guidePath.isPresent()) {
			wizard.getMachine().accessFilesystem().open(guidePath.get());
		} else {
			// Reached when the list is empty or no candidate exists; the user gets a warning
			// notification instead.
			wizard.getCollectorHandler()
				.reportWarning(Translation.getString("notification.generic.warning.title"),
					Translation.getString("notification.admin_guide.missing"));
		}
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();
		// The user id is always this literal, whatever SiteUserID held before, and collectData
		// writes it back unchanged because the field is read-only.
		txtSiteUserId.setText("B1SiteUser");
		pwdPassword1.setText(parameters.getValue(Parameter.SiteUserPassword1));
		pwdPassword2.setText(parameters.getValue(Parameter.SiteUserPassword2));
		// Confirmation is asked only when no password is stored yet; when one already exists, the
		// second field and its label are hidden.
		boolean needConfirmation = parameters.isEmpty(Parameter.SiteUserPassword);
		lblPassword2.setVisible(needConfirmation);
		pwdPassword2.setVisible(needConfirmation);
	}

	@Override
	public String getTitle() {
		return Translation.getString("SiteUserPanel.title");
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();
		parameters.setValue(Parameter.SiteUserID, txtSiteUserId.getText());
		// The entered password is written to both SiteUserPassword and SiteUserPassword1.
		parameters.setValue(Parameter.SiteUserPassword, pwdPassword1.getPassword());
		parameters.setValue(Parameter.SiteUserPassword1, pwdPassword1.getPassword());
		// If the confirmation field is hidden, the first field is read a second time, so
		// SiteUserPassword2 then equals SiteUserPassword1; otherwise the confirmation text is
		// stored as typed.
		parameters.setValue(Parameter.SiteUserPassword2, (pwdPassword2.isVisible() ? pwdPassword2 : pwdPassword1).getPassword());
	}

}
