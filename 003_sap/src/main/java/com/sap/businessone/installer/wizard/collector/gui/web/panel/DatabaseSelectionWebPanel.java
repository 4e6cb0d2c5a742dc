/*
 * Shows the non-system features in a five-column table where the user picks which database
 * features to act on. Features with children become heading rows, while leaf features get a
 * checkbox, their installed and new version, and the planned action. Selection state lives in the
 * features: click listeners write to it, and display listeners reread it along with whether the
 * checkbox is enabled and what the action text is. Selecting any demo database feature also
 * selects the common database feature when that is not installed.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebCheckBox;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Panel that displays the particular features available for upgrades and
 * asks user to make a feature selection for current database component upgrade.
 */
public final class DatabaseSelectionWebPanel
		extends AbstractWebPanel
	{
		private static final int COLUMN_COUNT = 5;

		private final WebTableLayout layout;

		/**
		 * Creates an instance of panel displaying the features related with
		 * current database component installation.
		 * 
		 * @param wizard
		 *            reference to the wizard controller instance
		 */
		public DatabaseSelectionWebPanel(final InstallWizard wizard)
			{   
			super(wizard);
			setTitle(Translation.getString("DatabaseSelection.WebUpgrade.title"));

			layout = new WebTableLayout("table_wrap", COLUMN_COUNT);
			
			// The header starts with an empty column because only data rows carry a checkbox
			// there.
			layout.addHeader(row -> {
				final WebLabel lblName = new WebLabel("Name");
				final WebLabel lblVersionOld = new WebLabel("Installed version");
				final WebLabel lblVersionNew = new WebLabel("New version");
				final WebLabel lblAction = new WebLabel("Action");
			
				Stream.of(lblName, lblVersionOld, lblVersionNew, lblAction).forEach(cmp -> cmp.setAlign("center"));
				
				row.addEmptyColumn();
				row.add(lblName);
				row.add(lblVersionOld);
				row.add(lblVersionNew);
				row.add(lblAction);
				});
			
			// Rows follow the order of the root's toList, and features of type SYSTEM are left
			// out.
			wizard.configuration().features().getRoot().toList()
				.stream()
				.filter(feature -> !feature.hasType(Feature.FeatureType.SYSTEM))
				.forEach(this::addRow);

			addLayout(layout);
			}

		private void addRow(final Feature feature)
			{
			final WebCheckBox option = new WebCheckBox();
			option.setName("selection-" + feature.getName());

			final WebLabel fName = new WebLabel(feature.getName());
			final WebLabel fVersionOld = new WebLabel(format(feature.getVersionInstalled()));
			final WebLabel fVersionNew = new WebLabel(format(feature.getVersionNew()));
			final WebLabel fPurpose = new WebLabel();

			// A parent gets only its name, spanning the last four columns (empty column plus 4
			// makes the five columns), with no checkbox or listeners.
			if (feature.hasChildren())
				{
				layout.addRow(row -> {
					row.addEmptyColumn();
					row.add(fName, 4);
					});
				return;
				}

			option.addClickListener((event) -> {
				feature.setSelection(option.isSelected());
				// Selecting a demo database pulls in the common database when it is not installed,
				// but deselecting never clears it again.
				configuration().features().find(FeatureKey.SERVER_COMMON_DB)
						.ifPresent(common -> {
							if (!common.isInstalled() && isDemoDbSelected())
								common.setSelection(true);
						});
				});
			option.addDisplayListener((event) -> {
				option.setSelected(feature.isSelected());
				// The box can be changed only when reinstall is allowed or nothing is installed
				// yet, so an installed feature without that purpose stays locked.
				option.setEnabled(feature.isAllowed(Purpose.REINSTALL) || feature.getVersionInstalled().isEmpty());
				});
			// The action text is recomputed on every display because it follows the feature's
			// current purpose.
			fPurpose.addDisplayListener((event) -> fPurpose.setText(format(feature.getPurpose())));

			Stream.of(option, fVersionOld, fVersionNew, fPurpose).forEach(cmp -> cmp.setAlign("center"));

			layout.addRow(row -> {   
				row.add(option);
				row.add(fName);
				
				// These two installed-version values are shown as the words Deploying and
				// Upgrading instead of a version number.
				if (feature.getVersionInstalled().equals(new FeatureVersion(0, 0, 2, -1, -1)))
				{
				    final WebLabel deployingStatus = new WebLabel("Deploying");
                    deployingStatus.setAlign("center");
                    row.add(deployingStatus);
				}
				else if (feature.getVersionInstalled().equals(new FeatureVersion(0, 0, 3, -1, -1)))
                {
                    final WebLabel deployingStatus = new WebLabel("Upgrading");
                    deployingStatus.setAlign("center");
                    row.add(deployingStatus);
                }
				else
				{
				    row.add(fVersionOld);
				}
				
				row.add(fVersionNew);
				row.add(fPurpose);
				});
			}

		/**
		 * Empty versions and the NOTHING purpose print as blank cells rather than in their
		 * toString form.
		 */
		private static String format(final FeatureVersion version)
			{
			return version.isEmpty() ? "" : version.toString();
			}

		private static String format(final Purpose version)
			{
			return version.equals(Purpose.NOTHING) ? "" : version.toString();
			}

		@Override
		protected void onDisplay()
			{
			setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
			}

		private boolean isDemoDbSelected()
			{
			// With no demo database feature the list is empty and the result is false.
			final List<Feature> features = (List) configuration().features()
					.find(FeatureKey.SERVER_DEMO_DB)
					.map(Node::children).orElse(Collections.emptyList());
			return features.stream().anyMatch(Feature::isSelected);
			}

	}
