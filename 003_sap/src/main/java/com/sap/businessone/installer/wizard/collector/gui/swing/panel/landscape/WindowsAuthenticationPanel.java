/*
 * Builds a wizard page where the user either skips Windows domain authentication or uses it and
 * enters a domain name, controller, user and password. onInitialize reads the configuration
 * parameters to pick a radio button and fill the fields, and collectData writes the choice back,
 * clearing the four domain parameters on skip. The radio buttons carry item listeners tied to the
 * domain sub-panel, and each input carries a ReconfigurationListener bound to its own parameter.
 * The info pane's link runs openAdminGuide, which looks for the guide under the ORIG_PATH
 * environment variable.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/**
 * Wizard panel that provides the functionality to collect Windows Authentication
 * related data.
 */
public final class WindowsAuthenticationPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;

	private static final TString TEXT_TITLE = Translation.of("Authentication.windows.title");
	private static final TString TEXT_INFO = Translation.of("Authentication.windows.info.default");
	/**
	 * The link text is the clickable part of the info pane and is wired to openAdminGuide in the
	 * constructor.
	 */
	private static final TString TEXT_INFO_LINK = Translation.of("Authentication.windows.info.default.link");

	private static final TString TEXT_DOMAIN_NAME = Translation.of("Authentication.windows.domain.name");
	private static final TString TEXT_DOMAIN_CONTROLLER = Translation.of("Authentication.windows.domain.controller");
	private static final TString TEXT_DOMAIN_USER = Translation.of("Authentication.windows.domain.user");
	private static final TString TEXT_DOMAIN_PASSWORD = Translation.of("Authentication.windows.domain.password");

	/**
	 * Both buttons belong to radioButtonGroup, so at most one is selected, and collectData reads
	 * the choice only through the group's selected model.
	 */
	private final JRadioButton optionAuthUse;
	private final JRadioButton optionAuthSkip;
	private final ButtonGroup radioButtonGroup;

	/**
	 * Holds the four labelled inputs; it sits under the radio buttons and is indented so it reads
	 * as belonging to the "use" option.
	 */
	private final JPanel panelDomain;
	private final JTextField txtDomainName;
	private final JTextField txtDomainController;
	private final JTextField txtDomainUser;
	/**
	 * Read with getPassword, so collectData stores a char array rather than a String for this
	 * parameter.
	 */
	private final JPasswordField pwdDomainPassword;

	/**
	 * ctor.
	 *
	 * @param wizard installer wizard instance
	 */
	public WindowsAuthenticationPanel(InstallWizard wizard) {
		// The superclass is given the wizard first; openAdminGuide and the listeners below reach
		// the machine and collector handler through it.
		super(wizard);

		final HyperlinkPane hlpnInfo = new HyperlinkPane(wizard.getMachine());
		hlpnInfo.setText(TEXT_INFO.toString());
		// Passing a method reference means the guide is looked up on each click, not once at
		// construction.
		hlpnInfo.setHyperlink(TEXT_INFO_LINK.toString(), this::openAdminGuide);

		optionAuthSkip = new JRadioButton(Translation.getString("Authentication.windows.option.skip"));
		optionAuthSkip.setBackground(Color.WHITE);
		// These action commands are the exact strings collectData switches on and stores as
		// WindowsDomainAction, so they must stay equal to "skip" and "use".
		optionAuthSkip.setActionCommand("skip"); //$NON-NLS-1$
		optionAuthUse = new JRadioButton(Translation.getString("Authentication.windows.option.use"));
		optionAuthUse.setBackground(Color.WHITE);
		optionAuthUse.setActionCommand("use"); //$NON-NLS-1$

		// Neither button starts selected, so getSelection returns null until onInitialize selects
		// one; collectData depends on that call having run.
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(optionAuthSkip);
		radioButtonGroup.add(optionAuthUse);

		panelDomain = new JPanel();
		panelDomain.setBackground(Color.WHITE);
		panelDomain.setBorder(null);

		// Horizontally, the info pane stretches from 655 px, the radio buttons share one column,
		// and the domain panel is shifted right by a 21 px gap at a fixed 424 px width.
		final GroupLayout layoutOfMainPanel = new GroupLayout(this);
		layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(
				layoutOfMainPanel.createSequentialGroup().addContainerGap()
						.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(layoutOfMainPanel.createSequentialGroup().addGap(21)
										.addComponent(panelDomain, GroupLayout.PREFERRED_SIZE, 424,
												GroupLayout.PREFERRED_SIZE))
								.addComponent(hlpnInfo, GroupLayout.DEFAULT_SIZE, 655, Short.MAX_VALUE).addGroup(
										layoutOfMainPanel
												.createParallelGroup(Alignment.LEADING, false)
												.addComponent(optionAuthUse, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(optionAuthSkip, GroupLayout.PREFERRED_SIZE, 350,
														GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		// Vertically: info pane 97 px, skip 20 px, use 20 px, domain panel 108 px, each separated
		// by an unrelated gap, with a bottom gap of at least 204 px that grows with the window.
		layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
						.addComponent(hlpnInfo, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(optionAuthSkip, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(optionAuthUse, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(panelDomain, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(204, Short.MAX_VALUE)));
		// Linking gives both buttons the larger of their preferred widths, so the "use" button
		// matches the 350 px of "skip" when its own text is shorter.
		layoutOfMainPanel.linkSize(SwingConstants.HORIZONTAL, new Component[] { optionAuthUse, optionAuthSkip });

		final JLabel lblDomainName = new JLabel(TEXT_DOMAIN_NAME.toString());
		final JLabel lblDomainController = new JLabel(TEXT_DOMAIN_CONTROLLER.toString());
		final JLabel lblDomainUser = new JLabel(TEXT_DOMAIN_USER.toString());
		final JLabel lblDomainPassword = new JLabel(TEXT_DOMAIN_PASSWORD.toString());

		txtDomainName = new JTextField();
		// An ancestor listener gets events when the field or one of its ancestors is added, shown,
		// hidden or moved, so showing or hiding panelDomain reaches these listeners too.
		txtDomainName.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainName));
		txtDomainController = new JTextField();
		txtDomainController.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainController));
		txtDomainUser = new JTextField();
		txtDomainUser.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainUserID));
		pwdDomainPassword = new JPasswordField();
		pwdDomainPassword
				.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainUserPassword));

		// Optional Visible Components handling
		optionAuthSkip.addItemListener(SelectionListener.shouldHide(panelDomain));
		// Registered before onInitialize selects a button; that first setSelected changes state
		// from unselected and so fires these listeners, bringing panelDomain in line with the
		// loaded action.
		optionAuthUse.addItemListener(SelectionListener.shouldShow(panelDomain));

		// Every row is a 217 px label, a related gap and a field; the field widths 187, 141, 135
		// and 161 are evened out by the horizontal linkSize below, so all four end up at the
		// widest, 187 px.
		final GroupLayout layoutOfDomainPanel = new GroupLayout(panelDomain);
		layoutOfDomainPanel.setHorizontalGroup(
				layoutOfDomainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfDomainPanel
						.createSequentialGroup()
						.addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(layoutOfDomainPanel.createSequentialGroup()
										.addComponent(lblDomainName, GroupLayout.PREFERRED_SIZE, 217,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(
												txtDomainName, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE))
								.addGroup(layoutOfDomainPanel.createSequentialGroup()
										.addComponent(lblDomainController, GroupLayout.PREFERRED_SIZE, 217,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(txtDomainController, GroupLayout.PREFERRED_SIZE, 141,
												GroupLayout.PREFERRED_SIZE))
								.addGroup(layoutOfDomainPanel.createSequentialGroup()
										.addComponent(lblDomainUser, GroupLayout.PREFERRED_SIZE, 217,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(txtDomainUser, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE))
								.addGroup(layoutOfDomainPanel.createSequentialGroup()
										.addComponent(lblDomainPassword, GroupLayout.PREFERRED_SIZE, 217,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(
												pwdDomainPassword, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(137, Short.MAX_VALUE)));
		// Each row aligns label and field on their baseline at 20 px high; the trailing 122 px gap
		// is fixed.
		layoutOfDomainPanel.setVerticalGroup(layoutOfDomainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layoutOfDomainPanel.createSequentialGroup()
								.addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblDomainName, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(txtDomainName, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED).addGroup(layoutOfDomainPanel
										.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblDomainController, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(txtDomainController, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED).addGroup(layoutOfDomainPanel
										.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblDomainUser, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(txtDomainUser, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED).addGroup(layoutOfDomainPanel
										.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblDomainPassword, GroupLayout.PREFERRED_SIZE, 20,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(pwdDomainPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addGap(122)));
		// The password field has no fixed preferred height of its own, so linking it with the 20
		// px text fields gives all four inputs the same height.
		layoutOfDomainPanel.linkSize(SwingConstants.VERTICAL,
				new Component[] { txtDomainName, txtDomainController, txtDomainUser, pwdDomainPassword });
		layoutOfDomainPanel.linkSize(SwingConstants.VERTICAL,
				new Component[] { lblDomainName, lblDomainController, lblDomainUser, lblDomainPassword });
		layoutOfDomainPanel.linkSize(SwingConstants.HORIZONTAL,
				new Component[] { txtDomainName, txtDomainController, txtDomainUser, pwdDomainPassword });
		layoutOfDomainPanel.linkSize(SwingConstants.HORIZONTAL,
				new Component[] { lblDomainName, lblDomainController, lblDomainUser, lblDomainPassword });
		// The layouts are installed only after all groups and links are defined.
		panelDomain.setLayout(layoutOfDomainPanel);
		setLayout(layoutOfMainPanel);
	}

	/**
	 * Open the Administration Guide.
	 *
	 * Resolves the configured guide paths against the <code>ORIG_PATH</code>
	 * environment variable and opens the first existing file; reports a warning
	 * if none is found.
	 */
	private void openAdminGuide() {
		// ORIG_PATH is joined to each entry by plain concatenation with no separator added, so for
		// example a base ending in a separator plus "Guide.pdf" yields one full file path.
		final String origPath = wizard.getMachine().accessShell().getEnv("ORIG_PATH"); //$NON-NLS-1$
		final List<String> paths = configuration().parameters().asList(Parameter.PathToAdminGuide);

		// Entries are tried in list order and the first path that exists wins, so the order of
		// PathToAdminGuide sets the priority; an empty list goes straight to the warning.
		final Optional<String> guidePath = paths.stream()
				.map(path -> origPath + path) // complete path
				.filter(wizard.getMachine().accessFilesystem()::exists) // check for existence
				.findFirst();

		if (guidePath.isPresent()) {
			wizard.getMachine().accessFilesystem().open(guidePath.get());
		} else {
			wizard.getCollectorHandler().reportWarning(Translation.getString("notification.generic.warning.title"), //$NON-NLS-1$
					Translation.getString("notification.admin_guide.missing")); //$NON-NLS-1$
		}
	}

	@Override
	protected void onInitialize(final WizardPurpose purpose) {
		final ParameterAccess parameters = configuration().parameters();

		// During installation skip is always offered; otherwise it is offered only if the stored
		// original action was "skip", so reconfiguring a domain setup cannot switch to skip and
		// clear the domain values.
		optionAuthSkip.setEnabled( // Always enable while installing, don't allow the removal of an old value
				purpose == WizardPurpose.INSTALLATION || parameters.getOriginalValue(Parameter.WindowsDomainAction).equals("skip")); //$NON-NLS-1$

		// Any value other than "skip", including an empty one, is treated as "use".
		switch (parameters.getValue(Parameter.WindowsDomainAction)) {
		case "skip": //$NON-NLS-1$
			optionAuthSkip.setSelected(true);
			break;
		default:
			optionAuthUse.setSelected(true);
			// The fields are filled only in the use branch; after a skip they keep their initial
			// empty text until the user types.
			txtDomainName.setText(parameters.getValue(Parameter.WindowsDomainName));
			txtDomainController.setText(parameters.getValue(Parameter.WindowsDomainController));
			txtDomainUser.setText(parameters.getValue(Parameter.WindowsDomainUserID));
			pwdDomainPassword.setText(parameters.getValue(Parameter.WindowsDomainUserPassword));
			break;
		} // switch
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}

	/**
	 * {@inheritDoc} Stores the selected action and, when used, the domain data in
	 * the parameters.
	 */
	@Override
	public void collectData() {
		final ParameterAccess parameters = configuration().parameters();

		// The selected model's action command is the one set in the constructor, so only "skip" or
		// "use" reach the matching cases.
		switch (radioButtonGroup.getSelection().getActionCommand()) {
		case "skip": //$NON-NLS-1$
			parameters.setValue(Parameter.WindowsDomainAction, "skip"); //$NON-NLS-1$
			// Clearing all four domain parameters on skip keeps earlier domain values from being
			// stored next to a "skip" action.
			parameters.clear(Parameter.WindowsDomainName,
					Parameter.WindowsDomainController,
					Parameter.WindowsDomainUserID,
					Parameter.WindowsDomainUserPassword);

			break;
		case "use": //$NON-NLS-1$
			// Field values are stored as typed, with no trimming or emptiness check here.
			parameters.setValue(Parameter.WindowsDomainAction, "use"); //$NON-NLS-1$
			parameters.setValue(Parameter.WindowsDomainName, txtDomainName.getText());
			parameters.setValue(Parameter.WindowsDomainController, txtDomainController.getText());
			parameters.setValue(Parameter.WindowsDomainUserID, txtDomainUser.getText());
			parameters.setValue(Parameter.WindowsDomainUserPassword, pwdDomainPassword.getPassword());
			break;

		default:
			break;

		} // switch
	}
}
