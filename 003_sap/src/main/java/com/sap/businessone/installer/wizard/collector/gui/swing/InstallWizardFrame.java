/*
 * Swing window that holds the wizard's step panels as cards in one CardLayout, with a step title
 * above them and Cancel, Previous and Next buttons below. Registering a panel stores it in the
 * collectors map and adds it as a card under the same id. Activating an id shows the frame, takes
 * the title from the panel, lets the panel prepare itself and then switches to its card. Each
 * panel receives a FrameButtonAccess over the same three buttons, and one listener maps their
 * action commands to navigation, exit or opening the log. Closing the window, either directly or
 * through the cancel command, first asks a yes/no question.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public final class InstallWizardFrame extends JFrame implements ICollectorHandler<AbstractWizardPanel> {

	/**
	 * The plain font becomes the UIManager default for labels, radio buttons and check boxes, and
	 * the large bold font is used for the step title.
	 */
	public static final Font FONT_DEFAULT_PLAIN = new Font("Dialog", Font.PLAIN, 12);

	public static final Font FONT_DEFAULT_BOLD = new Font("Dialog", Font.BOLD, 12);

	public static final Font FONT_TITLE_BOLD = new Font("Dialog", Font.BOLD, 15);

	/**
	 * Action command strings matched in ButtonActionListener; a button reaches a branch only when
	 * its action command equals one of these.
	 */
	public static final String COMMAND_CLOSE = "WIZARD_CLOSE";

	public static final String COMMAND_CANCEL = "WIZARD_CANCEL";

	public static final String COMMAND_NAVIGATE_NEXT = "WIZARD_NAV_NEXT";

	public static final String COMMAND_NAVIGATE_PREVIOUS = "WIZARD_NAV_PREVIOUS";

	public static final String COMMAND_OPEN_LOGFILE = "WIZARD_OPEN_LOG";

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor loads this translated title first because getTitleString reads it.
	 */
	private TString WIZARD_TITLE;

	// Main content panel that
	// will contain wizard panes
	private final JPanel cardPanel;

	// Navigation buttons
	private final JButton btnWizardCancel;
	private final JButton btnWizardPrevious;
	private final JButton btnWizardNext;

	// Step title
	private final JLabel lblWizardStepTitle;

	// Layout used by the content panel to
	// display different panels
	private final CardLayout cardLayout;

	/**
	 * Wizard that supplies the configuration for the title, navigation for Next and Previous, the
	 * status code used on exit, and the machine whose shell gives the log location.
	 */
	private final InstallWizard wizard;

	// Map that holds all wizard panels that the frame manages.
	private final Map<String, AbstractWizardPanel> collectors;

	public InstallWizardFrame(InstallWizard wizard) {
		this.wizard = wizard;
		this.collectors = new HashMap<>();
		this.WIZARD_TITLE = wizard.configuration().translate("InstallWizardFrame.title");

		// Prevent default close operation
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Add a window adapter that overrides the
		// default window close operation
		addWindowListener(new WizardWindowAdapter());

		// Set title with version information (if it exists)
		setTitle(getTitleString());

		// Add an image
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/UpgradeWizard.png")));

		// Default font for labels and buttons
		UIManager.put("Label.font", FONT_DEFAULT_PLAIN);
		// UIManager defaults apply to the whole process and are read when a component is created,
		// so they must be set before the labels below are built.
		UIManager.put("RadioButton.font", FONT_DEFAULT_PLAIN);
		UIManager.put("CheckBox.font", FONT_DEFAULT_PLAIN);

		// Action Listener used for navigation buttons
		ButtonActionListener baListener = new ButtonActionListener();

		// Create buttons
		this.btnWizardCancel = new JButton(Translation.getString("InstallWizardFrame.btn.cancel"));
		// One listener instance serves all three buttons and tells them apart only by action
		// command.
		this.btnWizardCancel.addActionListener(baListener);

		this.btnWizardNext = new JButton(Translation.getString("InstallWizardFrame.btn.next"));
		this.btnWizardNext.addActionListener(baListener);

		this.btnWizardPrevious = new JButton(Translation.getString("InstallWizardFrame.btn.previous"));
		this.btnWizardPrevious.addActionListener(baListener);

		// Horizontal separator
		JSeparator separator = new JSeparator();

		// Label showing current step title
		this.lblWizardStepTitle = new JLabel("Wizard Step Title");
		this.lblWizardStepTitle.setHorizontalAlignment(SwingConstants.RIGHT);
		this.lblWizardStepTitle.setFont(FONT_TITLE_BOLD);

		// Content panel holding the wizard steps
		this.cardPanel = new JPanel();
		cardPanel.setFont(FONT_DEFAULT_PLAIN);
		cardPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));

		// Wizard layout
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// The card panel keeps a fixed preferred width of 720 and the separator stretches. The gap
		// of 285 or more after Cancel pushes Previous and Next to the right edge.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(separator, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE)
						.addComponent(cardPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 720, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblWizardStepTitle)
						.addGroup(groupLayout.createSequentialGroup().addComponent(this.btnWizardCancel, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED, 285, Short.MAX_VALUE).addComponent(this.btnWizardPrevious, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(this.btnWizardNext, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap()));
		// Vertically only the card panel grows, starting at 300. The title sits above it, and the
		// buttons share one baseline row below the 4-pixel separator.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addComponent(this.lblWizardStepTitle).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(separator, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.btnWizardNext)
								.addComponent(this.btnWizardCancel).addComponent(this.btnWizardPrevious))
						.addContainerGap()));

		// Set card layout to control the views that are shown for the same panel
		this.cardLayout = new CardLayout(0, 0);
		cardPanel.setLayout(this.cardLayout);
		getContentPane().setLayout(groupLayout);

		pack();
		setLocationRelativeTo(null);
		// pack makes the frame displayable, so its insets are known here. Adding the top and
		// bottom insets makes the content area 400 pixels tall, and the width is fixed at 750.
		setSize(750, 400 + getInsets().top + getInsets().bottom);
		setResizable(false);
	}

	/**
	 * Candidates are checked in this order: SUPPORT new, SUPPORT installed, BOD_SUPPORT new,
	 * BOD_SUPPORT installed. Features that are not configured are skipped, and only the first
	 * non-empty version is appended after " - ". For example, if SUPPORT is absent and
	 * BOD_SUPPORT's new version is empty, its installed version is used.
	 */
	private String getTitleString() {
		StringBuilder title = new StringBuilder();
		title.append(WIZARD_TITLE.toString());

		Stream.of(FeatureKey.SUPPORT, FeatureKey.BOD_SUPPORT)
				// Get support features from product configuration
				.map(this.wizard.configuration().features()::find)
				// Exclude any non-existing features
				.filter(Optional::isPresent)
				// Map to feature instance
				.map(Optional::get)
				// Map to versions
				.map(f -> Arrays.asList(f.getVersionNew(), f.getVersionInstalled()))
				// Flatten list
				.flatMap(Collection::stream)
				// Remove empty versions
				.filter(v -> !v.isEmpty())
				// Append version string to overall title
				.findFirst().ifPresent(v -> {
					title.append(" - ").append(v);
				});

		return title.toString();
	}

	/**
	 * The longest line after splitting on newlines decides the form. Above 75 characters the text
	 * is wrapped in HTML with a 675-wide paragraph and newlines become <br>, so the dialog wraps
	 * instead of widening; otherwise the text is shown as is. A longest line of 80 characters is
	 * wrapped, while one of 75 is not.
	 */
	public void displayMessage(String message, String title, int msgType) {
		int maxLength = Stream.of(message.split("\n")).mapToInt(String::length).max().getAsInt();
		if (maxLength > 75) {
			JOptionPane.showMessageDialog(this,
					"<html><body><p style='width:675;'>" + message.replaceAll("\n", "<br>") + "</p></body></html>", title,
					msgType);
		} else {
			JOptionPane.showMessageDialog(this, message, title, msgType);
		}
	}

	@Override
	public boolean isRegistered(String id) {
		return this.collectors.containsKey(id);
	}

	@Override
	public void registerCollector(String id, AbstractWizardPanel collector) {
		// The id is refused when null or empty because it is also the CardLayout name used later
		// to show the panel.
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("Collector ID cannot be null or empty!");
		}

		// A repeated id replaces the map entry, and the card name then points at the newer panel.
		this.collectors.put(id, collector);
		this.cardPanel.add(collector, id);
		// Every panel gets its own FrameButtonAccess, but each one wraps the same three frame
		// buttons, so a change one panel makes to a button stays in place for the next panel.
		collector.setButtonAccess(new FrameButtonAccess());
	}

	@Override
	public void activateCollector(String id) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("Collector ID cannot be null or empty!");
		}

		// The frame is made visible even for an id that is not registered; an unknown id leaves
		// the title and the shown card unchanged.
		setVisible(true);
		Optional.ofNullable(this.collectors.get(id)).ifPresent(collector -> {
			// The title is set and the panel prepared before its card is brought to the front.
			this.lblWizardStepTitle.setText(collector.getTitle());
			collector.displayPanel();
			this.cardLayout.show(this.cardPanel, id);
		});
	}

	@Override
	public void useCollector(String id) {
		// An id that is not registered does nothing here.
		Optional.ofNullable(this.collectors.get(id)).ifPresent(collector -> {
			collector.collectData();
		});
	}

	/**
	 * Returns true only for Yes; No or closing the dialog gives false.
	 */
	private boolean askQuestion(String title, String message) {
		int response = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		return response == JOptionPane.YES_OPTION;
	}

	@Override
	public void reportInfo(String title, String message) {
		displayMessage(message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public void reportWarning(String title, String message) {
		displayMessage(message, title, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void reportError(String title, String message) {
		displayMessage(message, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void reportProgress(String message) {
		// Not implemented yet.
	}

	/**
	 * As an inner class it reads the outer button fields, which the constructor has already
	 * assigned by the time registerCollector creates one for each panel.
	 */
	public final class FrameButtonAccess extends ButtonAccess<JButton> {

		public FrameButtonAccess() {
			set(ButtonAccess.ButtonKey.CANCEL, btnWizardCancel);
			set(ButtonAccess.ButtonKey.NEXT, btnWizardNext);
			set(ButtonAccess.ButtonKey.PREVIOUS, btnWizardPrevious);
		}
	}

	private class ButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			String command = event.getActionCommand();
			// Commands that match no case are ignored.
			switch (command) {
			case InstallWizardFrame.COMMAND_NAVIGATE_NEXT:
				wizard.navigate().goToNext();
				break;
			case InstallWizardFrame.COMMAND_NAVIGATE_PREVIOUS:
				wizard.navigate().goToPrevious();
				break;
			// Cancel does not exit by itself: it fires a WINDOW_CLOSING event, so the same
			// confirmation as the window's close button runs.
			case InstallWizardFrame.COMMAND_CANCEL:
				WindowEvent wndEvent = new WindowEvent(InstallWizardFrame.this, WindowEvent.WINDOW_CLOSING);
				dispatchEvent(wndEvent);
				break;
			case InstallWizardFrame.COMMAND_CLOSE:
				// Close exits at once, without asking, and uses the wizard's status code as the
				// process exit code.
				int code = wizard.getStatus().getCode();
				System.exit(code);
				break;
			// The log path joins the shell variables DEFAULT_LOG_DIR and LOG_FILE_NAME with "/"
			// and opens it with the machine's default application.
			case InstallWizardFrame.COMMAND_OPEN_LOGFILE:
				// Get shell access object from the machine
				ShellAccess shell = wizard.getMachine().accessShell();
				// Open the log file with the default application
				InstallerUtils.openDefault(wizard.getMachine(), shell.getEnv("DEFAULT_LOG_DIR") + "/" + shell.getEnv("LOG_FILE_NAME"));
				break;
			}
		}
	}

	/**
	 * The default close operation does nothing, so this adapter decides the outcome: Yes exits
	 * with the wizard status code, and No leaves the wizard open on its current step.
	 */
	private class WizardWindowAdapter extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			String title = Translation.getString("notification.cancel.warning.title");
			String text = Translation.getString("notification.cancel.warning.message");
			if (askQuestion(title, text)) {
				System.exit(wizard.getStatus().getCode());
			}
		}
	}

}
