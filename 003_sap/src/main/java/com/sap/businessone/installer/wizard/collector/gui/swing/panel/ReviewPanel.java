/*
 * Builds a wizard page that lists the collected settings in a table for review and lets the user
 * save them to a file. The constructor lays out a heading label, a scrolling table backed by
 * ReviewTableModel, and an options strip with a filter checkbox and a save button. Each time the
 * page is shown, onDisplay rebuilds the table through resetTable, which clears the model and
 * appends one section per topic via createSection; ticking the checkbox runs the same rebuild. The
 * rows read the wizard's shared configuration at rebuild time, so they show whatever earlier pages
 * stored there. Saving goes through an inner listener that picks a file and confirms overwrites.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import static com.sap.businessone.installer.configuration.components.component.FeatureKey.BOD_SLD;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.SERVER_SHARE;
import static com.sap.businessone.installer.configuration.components.component.FeatureKey.SLD;
import static com.sap.businessone.installer.configuration.parameters.Parameter.*;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.ParameterFile;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.ReviewTableModel;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Panel whose table contents are never kept between displays: every call to resetTable discards
 * all rows and regenerates them from the configuration and the current wizard purpose.
 */
public final class ReviewPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Its text is replaced on each display by getRequestText, so the initial text only matters
	 * before the first onDisplay.
	 */
	private final JLabel lblRequest = new JLabel(Translation.getString("Review.request"));
	private final InstallerTable reviewTable;
	/**
	 * Model the table is bound to; resetTable fills it section by section, so the table order
	 * follows the order of createSection calls.
	 */
	private final ReviewTableModel reviewModel;
	/**
	 * White strip below the table holding the filter checkbox, the save explanation and the save
	 * button; it gets its own GroupLayout further down.
	 */
	private final JPanel options;
	/**
	 * Read by shouldDisplayOnlyChanges during every rebuild; it only has an effect while the
	 * wizard purpose is reconfiguration.
	 */
	private final JCheckBox chckbxFilterChanged;
	
	public ReviewPanel(final InstallWizard wizard) {
		super(wizard);

		JScrollPane scrollPane = new JScrollPane();
		options = new JPanel();
		options.setBackground(Color.WHITE);
		
		GroupLayout layoutOfMainPanel = 
				new GroupLayout(this);
		// Horizontally the options strip, label and scroll pane are stacked in one parallel group
		// between container gaps, so all three share the panel's width and stretch with it.
		layoutOfMainPanel.setHorizontalGroup(
				layoutOfMainPanel.createParallelGroup(Alignment.TRAILING)
					.addGroup(layoutOfMainPanel.createSequentialGroup()
						.addContainerGap()
						.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.TRAILING)
							.addComponent(options, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(lblRequest, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
							.addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
						.addContainerGap())
		);
		// Vertically the label is fixed at 20 and the options strip at 75, while the scroll pane
		// can grow to Short.MAX_VALUE, so any extra height goes to the table.
		layoutOfMainPanel.setVerticalGroup(
				layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
					.addGroup(layoutOfMainPanel.createSequentialGroup()
						.addContainerGap()
						.addComponent(lblRequest, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(options, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
		);
		
		this.chckbxFilterChanged = new JCheckBox(Translation.getString("Review.option.filter.modified"));
		// Toggling the filter rebuilds the whole table with the current purpose; the checkbox
		// state is read inside createSection, so no other step is needed to apply it.
		this.chckbxFilterChanged.addActionListener(event -> {
			resetTable(configuration().options().wizardPurpose());
		});
		this.chckbxFilterChanged.setBackground(Color.WHITE);
		
		// Read-only wrapped text area used as a multi-line label next to the save button.
		JTextArea txtrSaveConfig = new JTextArea();
		txtrSaveConfig.setLineWrap(true);
		txtrSaveConfig.setWrapStyleWord(true);
		txtrSaveConfig.setEditable(false);
		txtrSaveConfig.setText(Translation.getString("Review.settings.save.text"));
		
		JButton btnSaveSettings = new JButton(Translation.getString("Review.settings.save.button"));
		// One listener instance is created per panel, so its file chooser is reused across clicks.
		btnSaveSettings.addActionListener(new SaveSettingsListener());
		
		GroupLayout layoutOfOptionsPanel = 
				new GroupLayout(options);
		layoutOfOptionsPanel.setHorizontalGroup(
				layoutOfOptionsPanel.createParallelGroup(Alignment.TRAILING)
					.addGroup(layoutOfOptionsPanel.createSequentialGroup()
						.addGroup(layoutOfOptionsPanel.createParallelGroup(Alignment.LEADING)
							.addComponent(txtrSaveConfig)
							.addComponent(chckbxFilterChanged, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE))
						.addGap(18)
						.addComponent(btnSaveSettings)
						.addContainerGap())
		);
		// The checkbox sits on top; below it the button and the text area sit side by side.
		layoutOfOptionsPanel.setVerticalGroup(
				layoutOfOptionsPanel.createParallelGroup(Alignment.LEADING)
					.addGroup(layoutOfOptionsPanel.createSequentialGroup()
						.addComponent(chckbxFilterChanged, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addGap(8)
						.addGroup(layoutOfOptionsPanel.createParallelGroup(Alignment.LEADING)
							.addGroup(layoutOfOptionsPanel.createSequentialGroup()
								.addComponent(btnSaveSettings))
							.addComponent(txtrSaveConfig, 0, 0, Short.MAX_VALUE)))
		);
		options.setLayout(layoutOfOptionsPanel);
		
		// Row selection is off because the table is only for reading.
		reviewTable = new InstallerTable();
		reviewTable.setRowSelectionAllowed(false);
		reviewModel = new ReviewTableModel(wizard);
		reviewTable.setModel(reviewModel);
		
		scrollPane.setViewportView(reviewTable);
		setLayout(layoutOfMainPanel);
	}

	/**
	 * The title only distinguishes reconfiguration; every other purpose gets the default title.
	 */
	@Override
	public String getTitle() {
		switch (configuration().options().wizardPurpose()) {
		case RECONFIGURATION:
			return Translation.getString("Review.title.reconfig");
		default:
			return Translation.getString("Review.title.default");
		}
	}

	/**
	 * Runs each time the page is shown: the table is rebuilt for the given purpose, the heading
	 * text picked, the filter checkbox shown only for reconfiguration, and the Next button
	 * relabelled to the start text.
	 */
	@Override
	protected void onDisplay(WizardPurpose purpose) {
		resetTable(purpose);
		lblRequest.setText(getRequestText(purpose));
		chckbxFilterChanged.setVisible(purpose == WizardPurpose.RECONFIGURATION);
		
		setupButton(ButtonKey.NEXT, button -> {
			button.setText(Translation.getString("InstallWizardFrame.btn.start"));
		});
	}

	/**
	 * Picks the heading for reconfiguration and verification; any other purpose falls back to the
	 * generic request text, the same key the label starts with.
	 */
	private String getRequestText(WizardPurpose purpose) {
		switch (purpose) {
		case RECONFIGURATION: return Translation.getString("Review.request.reconfigure");
		case VERIFICATION: return Translation.getString("Review.request.verify");
		default: return Translation.getString("Review.request");
		}
	}
	
	/**
	 * Rebuilds the review table from scratch for the given purpose. Each section is built by a
	 * block passed to createSection; lines inside a block are added conditionally from the current
	 * parameters and features, while the requirements attached to a section are handed to the
	 * model along with it.
	 */
	private void resetTable(WizardPurpose purpose) {
		ParameterAccess parameters = wizard.configuration().parameters();
		FeatureAccess features = wizard.configuration().features();
		// Clearing first means repeated displays or checkbox toggles never duplicate sections.
		reviewModel.clear();
		reviewModel.fireTableStructureChanged();
		
		// Column widths are set after the structure notification, since a structure change can
		// rebuild the table's columns. The old-value column is given 175 only in reconfiguration
		// and 0 otherwise, and the new-value column gets 160 or 250, so outside reconfiguration it
		// takes the width the old column does not use.
		reviewTable.setWidth(ReviewTableModel.Columns.VALUE_OLD, purpose == WizardPurpose.RECONFIGURATION ? 175 : 0);
		reviewTable.setWidth(ReviewTableModel.Columns.VALUE_NEW, purpose == WizardPurpose.RECONFIGURATION ? 160 : 250);
		
		createSection(reviewModel, section -> {
			// Requirement built by allowing for installation, reconfiguration and verification;
			// uninstallation is not among them here.
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			
			section.setTitle(Translation.getString("Review.grid.entry.generic.title.installation"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.generic.installfolder"), InstallationFolder);
			section.addLine(wizard, Translation.getString("Review.grid.entry.generic.serviceport"), ServicePort);
			section.addLine(wizard, Translation.getString("Review.grid.entry.generic.networkaddress"), LocalNetworkAddress);
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			// Second requirement, built by allowingAnyValue on the landscape server address, is
			// attached alongside the purpose requirement.
			section.addRequirement(ParameterRequirement.allowingAnyValue(LandscapeServerAddress));
			
			section.setTitle(Translation.getString("Review.grid.entry.landscape.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.landscape.protocol"), LandscapeServerProtocol);
			section.addLine(wizard, Translation.getString("Review.grid.entry.landscape.address"), LandscapeServerAddress);
			section.addLine(wizard, Translation.getString("Review.grid.entry.landscape.port"), LandscapeServerPort);
			section.addLine(wizard, Translation.getString("Review.grid.entry.landscape.user"), SiteUserID);
			section.addLine(wizard, Translation.getString("Review.grid.entry.landscape.password"), SiteUserPassword);
			// The installation-type row is added only when the SLD feature has the INSTALL
			// purpose.
			if (features.hasPurpose(SLD, Purpose.INSTALL)) {
				section.addLine(wizard, Translation.getString("Review.grid.entry.landscape.action"), LandscapeInstallationType);
			}
			
			// The repository and central-log block needs both an SLD install or upgrade and a
			// modified CdRepositaryAction; empty lines separate it from the landscape rows and
			// from each other.
			if (features.hasPurpose(SLD, Purpose.INSTALL, Purpose.UPGRADE) 
					&& parameters.wasModified(CdRepositaryAction)) {
				
				section.addEmptyLine();
				section.addLine(wizard, Translation.getString("Review.grid.entry.repository.createcd"), CdRepositaryAction);
				// Path, user and password rows follow only when the action compares equal to
				// "create"; any other value leaves just the action row.
				if (parameters.compare(CdRepositaryAction, "create")) {
					section.addLine(wizard, Translation.getString("Review.grid.entry.repository.repository.path"), NetworkRepositoryPath);
					section.addLine(wizard, Translation.getString("Review.grid.entry.repository.repository.user"), RepositoryUser);
					section.addLine(wizard, Translation.getString("Review.grid.entry.repository.repository.password"), RepositoryPassword);
				}

				section.addEmptyLine();
				section.addLine(wizard, Translation.getString("Review.grid.entry.repository.createlog"), CentralLogAction);
				// Same rule as the repository block: central-log details appear only for the
				// "create" action.
				if (parameters.compare(CentralLogAction, "create")) {
					section.addLine(wizard, Translation.getString("Review.grid.entry.repository.clog.path"), NetworkCentralLogPath);
					section.addLine(wizard, Translation.getString("Review.grid.entry.repository.clog.user"), CentralLogUser);
					section.addLine(wizard, Translation.getString("Review.grid.entry.repository.clog.password"), CentralLogPassword);
				}
			}
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(ControlCenterBinding));
			
			section.setTitle(Translation.getString("Review.grid.entry.cloud.control_center.title"));
            section.addLine(wizard, Translation.getString("Review.grid.entry.cloud.control_center.webapp.root"), ControlCenterWebRoot);
            section.addLine(wizard, Translation.getString("Review.grid.entry.cloud.control_center.binding"), ControlCenterBinding);
        });
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(WindowsDomainName));
			// Besides the purpose and value requirements, a PurposeRequirement on BOD_SLD is
			// attached to this section.
			section.addRequirement(new PurposeRequirement(BOD_SLD));
			
			section.setTitle(Translation.getString("Review.grid.entry.cloud.operator.title"));
            section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.name"), WindowsDomainName);
            section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.controller"), WindowsDomainController);
            section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.user"), WindowsDomainUserID);
            section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.password"), WindowsDomainUserPassword);
        });

		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			// Requirement built by allowingValue with "p12" for SldSecurityCertificateAction,
			// rather than by allowingAnyValue.
			section.addRequirement(ParameterRequirement.allowingValue(SldSecurityCertificateAction, "p12"));
			
			section.setTitle(Translation.getString("Review.grid.entry.certificate.sld.title"));
            section.addLine(wizard, Translation.getString("Review.grid.entry.certificate.sld.file"), SldSecurityCertificateFile);
            section.addLine(wizard, Translation.getString("Review.grid.entry.certificate.sld.password"), SldSecurityCertificatePassword);
            // The checksum row is added only when isEmpty reports the checksum parameter as empty.
            if(parameters.isEmpty(SldSecurityCertificateChecksum)) {
                section.addLine(wizard, Translation.getString("Review.grid.entry.certificate.sld.checksum"), SldSecurityCertificateChecksum);
            }
        });
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(HanaDatabaseServer));
			
			section.setTitle(Translation.getString("Review.grid.entry.db.hana.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.db.hana.server"), HanaDatabaseServer);
			section.addLine(wizard, Translation.getString("Review.grid.entry.db.hana.port"), HanaDatabaseServerPort);
			section.addLine(wizard, Translation.getString("Review.grid.entry.db.hana.dbname"), SldDatabaseName);
			section.addLine(wizard, Translation.getString("Review.grid.entry.db.hana.user"), HanaDatabaseUserID);
			section.addLine(wizard, Translation.getString("Review.grid.entry.db.hana.password"), HanaDatabasePassword);
			section.addLine(wizard, Translation.getString("Review.grid.entry.db.hana.location"), HanaDatabaseLocation);
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(BackupServicePathTarget));
			
			section.setTitle(Translation.getString("Review.grid.entry.backup.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.backup.path.target"), BackupServicePathTarget);
			section.addLine(wizard, Translation.getString("Review.grid.entry.backup.path.log"), BackupServicePathLog);
			section.addLine(wizard, Translation.getString("Review.grid.entry.backup.path.temp"), BackupServicePathWorking);
			section.addLine(wizard, Translation.getString("Review.grid.entry.backup.limit"), BackupServiceBackupSizeLimit);
			section.addLine(wizard, Translation.getString("Review.grid.entry.backup.compress"), BackupServiceBackupCompression);
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(BackupHanaServers));
			
			section.setTitle(Translation.getString("Review.grid.entry.backupservers.title"));
			// Empty label: the row's text comes only from the BackupHanaServers value.
			section.addLine(wizard, "", BackupHanaServers);
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(LicenseServerNode));

			section.setTitle(Translation.getString("Review.grid.entry.license_server.title"));
            section.addLine(wizard, Translation.getString("Review.grid.entry.license_server.node"), LicenseServerNode);

            // Primary address and port rows are added only when the node parameter compares equal
            // to "secondary".
            if (configuration().parameters().compare(LicenseServerNode, "secondary")) {
                section.addLine(wizard, Translation.getString("Review.grid.entry.license_server.node.primary.address"), LicenseServerPrimaryAddress);
                section.addLine(wizard, Translation.getString("Review.grid.entry.license_server.node.primary.port"), LicenseServerPrimaryPort);
            }
        });
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingValue(WindowsDomainAction, "use"));
			
			section.setTitle(Translation.getString("Review.grid.entry.domain.windows.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.name"), WindowsDomainName);
			section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.controller"), WindowsDomainController);
			section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.user"), WindowsDomainUserID);
			section.addLine(wizard, Translation.getString("Review.grid.entry.domain.windows.password"), WindowsDomainUserPassword);
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION, WizardPurpose.VERIFICATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(ServiceLayerPortNumber));
			
			// Shows the inverse of a boolean text: "false" becomes "true", while "true", null or
			// any other text becomes "false". The member-only parameter is displayed this way
			// under the load-balancer label.
			Function<String, String> formatNegate = (input) -> Boolean.toString("false".equals(input));
			
			section.setTitle(Translation.getString("Review.grid.entry.servicelayer.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.servicelayer.loadbalancer"), ServiceLayerMemberOnly, formatNegate);
			section.addLine(wizard, Translation.getString("Review.grid.entry.servicelayer.port"), ServiceLayerPortNumber);
			section.addLine(wizard, Translation.getString("Review.grid.entry.servicelayer.threads"), ServiceLayerThreadPerServer);
			section.addLine(wizard, Translation.getString("Review.grid.entry.servicelayer.member"), ServiceLayerServers);
		});
		
		createSection(reviewModel, section -> {
			// Verification is not among the allowed purposes for this section, unlike the sections
			// above it.
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.RECONFIGURATION));
			section.addRequirement(ParameterRequirement.allowingAnyValue(CloudUapPublicUrl));
			
			section.setTitle(Translation.getString("Review.grid.entry.uap.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.uap.publicurl"), CloudUapPublicUrl);
		});
		
		createSection(reviewModel, section -> {
			// Disk-space rows are built only from computed values, with no parameter lines, and
			// the section is allowed only for installation.
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION));
			
			section.setTitle(Translation.getString("Review.grid.entry.space.title"));
			
			@SuppressWarnings("unchecked")
			Map<String, Long> spaceRequired = parameters.deserialize(RequiredDiskSpace, HashMap.class).orElseGet(HashMap::new);
			@SuppressWarnings("unchecked")
			Map<String, Long> spaceAvailable = parameters.deserialize(AvailableDiskSpace, HashMap.class).orElseGet(HashMap::new);

			// Only drives present in the required map are listed; HashMap key order is
			// unspecified, so drive order can vary. A drive missing from the available map shows
			// 0.
			for (String drive : spaceRequired.keySet()) {
				String infoDrive = String.format(" (%s)", drive);
				// Byte counts are divided twice by 1024 to give MB; for example 5368709120 bytes
				// gives 5120.0.
				double requiredMB = spaceRequired.getOrDefault(drive, 0L) / 1024.0 / 1024.0;
				double availableMB = spaceAvailable.getOrDefault(drive, 0L) / 1024.0 / 1024.0;
				
				// Default-locale symbols with the grouping separator forced to a space, so 5120.0
				// is formatted as "5 120.0 MB".
				DecimalFormatSymbols dfSymbols = DecimalFormatSymbols.getInstance();
				dfSymbols.setGroupingSeparator(' ');

				// Pattern groups digits in threes and keeps exactly one decimal place; " MB" is a
				// literal suffix.
				DecimalFormat dFormatter = new DecimalFormat("###,###.0 MB", dfSymbols);
				// Uses the two-argument addLine with an already formatted string, since these
				// values are not configuration parameters.
				section.addLine(Translation.getString("Review.grid.entry.space.installation.required") + infoDrive, dFormatter.format(requiredMB));
				section.addLine(Translation.getString("Review.grid.entry.space.installation.available") + infoDrive,  dFormatter.format(availableMB));
			}
		});
		
		createSection(reviewModel, section -> {
			// This section has no purpose requirement; it uses a SelectionRequirement on
			// SERVER_SHARE allowing FULL together with LandscapeServerType equal to "op".
			section.addRequirement(new SelectionRequirement(SERVER_SHARE).allowing(Selection.FULL));
			section.addRequirement(ParameterRequirement.allowingValue(LandscapeServerType, "op"));
			
			section.setTitle(Translation.getString("Review.grid.entry.SHRFolderInfo.title"));
			section.addLine(wizard, Translation.getString("Review.grid.entry.SHRFolderInfo.shr.local"), SHRInfoLocalPath);
			section.addLine(wizard, Translation.getString("Review.grid.entry.SHRFolderInfo.shr.network"), SHRInfoNetworkPath);
			// The common path row is shown only when the SERVER_SHARE feature does not have the
			// INSTALL purpose.
			if (!features.hasPurpose(SERVER_SHARE, Purpose.INSTALL)) {
				section.addLine(wizard, Translation.getString("Review.grid.entry.SHRFolderInfo.shr.common"), SHRInfoCommonPath);
			}
			
			section.addLine(wizard, Translation.getString("Review.grid.entry.SHRFolderInfo.log.local"), SHRInfoLocalLogPath);
			section.addLine(wizard, Translation.getString("Review.grid.entry.SHRFolderInfo.log.network"), SHRInfoNetworkLogPath);
			// Reads the purpose from the configuration instead of the method argument; the
			// delete-folder row is only added in uninstallation.
			if (wizard.configuration().options().is(WizardPurpose.UNINSTALLATION)) {
				section.addLine(wizard, Translation.getString("Review.grid.entry.SHR.deleteshrfolder"), DeleteB1SHR);
			}
		});
		
		createSection(reviewModel, section -> {
			section.addRequirement(WizardRequirement.allowing(WizardPurpose.INSTALLATION, WizardPurpose.UNINSTALLATION));
            section.addRequirement(ParameterRequirement.allowingAnyValue(SelectedFeatures));
            
            section.setTitle(Translation.getString("Review.grid.entry.features.title"));
            section.addLine(wizard, "", SelectedFeatures);
        });
		
		// A single data-changed notification after all sections are added, so the table repaints
		// once with the complete content.
		reviewModel.fireTableDataChanged();
	}
	
	/**
	 * True only when the checkbox is ticked and the purpose is reconfiguration; in any other
	 * purpose a ticked box left from earlier does not filter rows.
	 */
	private boolean shouldDisplayOnlyChanges() {
		return chckbxFilterChanged.isSelected()
				&& wizard.configuration().options().is(WizardPurpose.RECONFIGURATION);
	}

	/**
	 * Creates an empty section, lets the block fill its title, requirements and lines, then adds
	 * it to the model with the current filter flag. The flag is evaluated per section, but it
	 * cannot change during one rebuild.
	 */
	private void createSection(ReviewTableModel model, Consumer<ReviewTableModel.ReviewDataSection> block) {
		ReviewTableModel.ReviewDataSection section
			= new ReviewTableModel.ReviewDataSection();

		block.accept(section);
		model.add(section, shouldDisplayOnlyChanges());
	}
	
	/**
	 * Handles the save button: asks for a target file, confirms overwrites, then writes the
	 * wizard's parameters through ParameterFile.
	 */
	private class SaveSettingsListener implements ActionListener {
		private final JFileChooser chooser;

		public SaveSettingsListener() {
			// Created once and kept, so the chooser opens in the directory used last time.
			this.chooser = new JFileChooser();
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The source is used as parent for both dialogs; this listener is only registered on a
			// JButton, so the cast holds.
			JComponent source
				= (JComponent) event.getSource();
			
			int result = chooser.showSaveDialog(source);
			// Cancel, closing the dialog or an error all end here without saving.
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			
			File file = chooser.getSelectedFile();
			// Short-circuit order matters: the overwrite prompt is shown only for an existing
			// file; a new file is saved without asking.
			if (!file.exists() || canOverwrite(source, file)) {
				ParameterFile.create(wizard, file.getAbsolutePath(), false).save();
			}
		}

		/**
		 * Builds the confirmation text with the file's name, not its full path; only Yes allows
		 * overwriting, while No, Cancel or closing the dialog return false.
		 */
		private boolean canOverwrite(JComponent source, File file) {
			TString title = Translation.of("Review.settings.save.dialog.overwrite.title");
			TString text = Translation.of("Review.settings.save.dialog.overwrite.text");
			
			int response = JOptionPane.showConfirmDialog(source, text.format(file.getName()), 
						title.toString(), JOptionPane.YES_NO_CANCEL_OPTION);
			
			return response == JOptionPane.YES_OPTION;
		}
	}
}
