/*
 * Shows a table of company databases for the web upgrade wizard, where the user picks which
 * databases to upgrade or test and whether to back each one up. Each time the panel is displayed,
 * onDisplay clears the table and rebuilds the header and one row per feature that owns a database.
 * The checkbox listeners write the user's choices straight into the shared Feature and Database
 * objects: the selection state goes to the feature, and the backup flag goes to the database
 * property "property-database-backup". The display listeners then read those objects back, so the
 * boxes show the current model state.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel;

import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.configurations.web.WebDatabaseUpgradeConfiguration.DatabaseStatus;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebCheckBox;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;
import com.sap.businessone.installer.wizard.gui.component.WebHyperlink;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;

import java.util.stream.Stream;

public class DatabaseUpgradeSelectionWebPanel extends AbstractWebPanel {

  /**
   * Compared with equals in format(FeatureVersion), so a feature whose installed version matches
   * one of these constants shows a translated deploying or upgrading text instead of a version
   * number.
   */
  private static final FeatureVersion VERSION_UPGRADING = new FeatureVersion(0, 0, 3, -1, -1);
  private static final FeatureVersion VERSION_DEPLOYING = new FeatureVersion(0, 0, 2, -1, -1);

  private final WebTableLayout layout;

  public DatabaseUpgradeSelectionWebPanel(InstallWizard wizard) {
    super(wizard);

    setTitle(Translation.getString("DatabaseSelection.WebUpgrade.title"));

    // Seven column units per row; the header and every data row add spans that sum to seven.
    layout = new WebTableLayout("table_wrap", 7);
    layout.setMaxHeight(280);
    addLayout(new WebTableLayout(1)).addEmptyRow();
    addLayout(layout);
  }

  /**
   * Returns a new stream on each call because a stream can be used only once, and the header
   * listeners walk the features more than once.
   */
  private Stream<Feature> getRelevantFeatures() {
    return wizard.configuration().features().stream().filter(Feature::isUpgradeable);
  }

  private void addHeader() {
    layout.addHeader(
        row -> {
          final WebCheckBox optionSelection = new WebCheckBox();
          optionSelection.setName("selection-header");

          final WebLabel lblDatabaseName =
              new WebLabel(Translation.getString("DatabaseSelection.WebUpgrade.grid.title.database"));
          final WebLabel lblCompanyName =
              new WebLabel(Translation.getString("DatabaseSelection.WebUpgrade.grid.title.company"));
          final WebLabel lblVersion =
              new WebLabel(Translation.getString("DatabaseSelection.WebUpgrade.grid.title.version"));
          final WebLabel lblBackup =
              new WebLabel(Translation.getString("DatabaseSelection.WebUpgrade.grid.title.backup"));
          final WebLabel lblStatus =
              new WebLabel(Translation.getString("DatabaseSelection.WebUpgrade.grid.title.status"));
          final WebLabel lblAction =
              new WebLabel(Translation.getString("DatabaseSelection.WebUpgrade.grid.title.action"));

          Stream.of(optionSelection, lblDatabaseName, lblCompanyName, lblVersion, lblBackup, lblStatus, lblAction)
              .forEach(cmp -> cmp.setAlign("center"));

          // In verification mode the company column spans 2 and the backup column spans 0, so the
          // total stays at seven (1+1+2+1+0+1+1) just as in the normal layout (1+1+1+1+1+1+1).
          boolean testDB = wizard.configuration().options().is(InstallWizard.WizardPurpose.VERIFICATION);

          row.add(optionSelection);
          row.add(lblDatabaseName);
          row.add(lblCompanyName, testDB ? 2 : 1);
          row.add(lblVersion);
          row.add(lblBackup, testDB ? 0 : 1);
          row.add(lblStatus);
          row.add(lblAction);

          // Clicking the header box sets every upgradeable feature to the box's new state,
          // including features that addRow skips.
          optionSelection.addClickListener(
              event -> {
                boolean selected = optionSelection.isSelected();
                getRelevantFeatures().forEach(f -> f.setSelection(selected));
              });
          optionSelection.addDisplayListener(
              event -> {
                // Without the count check, allMatch on an empty stream returns true, and the
                // header box would show as ticked when there are no upgradeable features.
                boolean allSelected =
                    getRelevantFeatures().count() > 0 && getRelevantFeatures().allMatch(Feature::isSelected);
                optionSelection.setSelected(allSelected);
              });
        });
  }

  private void addRow(Feature feature) {
    // Parent features and features without a database get no row. The hasDatabase guard is what
    // allows getDatabase().get() on the next line to run without its own emptiness test.
    if (feature.hasChildren() || !feature.hasDatabase()) {
      return;
    }

    final Database database = feature.getDatabase().get();

    final WebCheckBox optionSelection = new WebCheckBox();
    optionSelection.setName("selection-" + feature.getName());

    final WebCheckBox optionBackup = new WebCheckBox();
    optionBackup.setName("backup-" + feature.getName());

    final WebLabel lblDatabaseName = new WebLabel(database.getKey());
    final WebLabel lblCompanyName = new WebLabel(feature.getName());
    final WebLabel lblVersion = new WebLabel(format(feature.getVersionInstalled()));
    final WebLabel lblAction = new WebLabel();

    // The status is read once when the row is built. Both the status widget and the selection
    // box's enabled state depend on it until the next onDisplay rebuilds the row.
    final DatabaseStatus status = DatabaseStatus.parse(database.getProperty("property-database-status"));
    final WebComponent cmpStatus = create(wizard.getCollectorHandler(InstallWizard.WizardMode.WEB), status);
    cmpStatus.setName("status-" + feature.getName());

    Stream.of(optionSelection, optionBackup, lblVersion, cmpStatus, lblAction)
        .forEach(cmp -> cmp.setAlign("center"));

    boolean testDB = wizard.configuration().options().is(InstallWizard.WizardPurpose.VERIFICATION);

    layout.addRow(
        row -> {
          row.add(optionSelection);
          row.add(lblDatabaseName);
          row.add(lblCompanyName, testDB ? 2 : 1);
          row.add(lblVersion);
          row.add(optionBackup, testDB ? 0 : 1);
          row.add(cmpStatus);
          row.add(lblAction);
        });

    // The action text is set on display rather than at construction so that it follows the
    // feature's current purpose, which can change once the feature is selected.
    lblAction.addDisplayListener(event -> lblAction.setText(format(feature.getPurpose())));

    // Selecting a database also sets its backup flag to the same value
    optionSelection.addClickListener(
        event -> {
          boolean selected = optionSelection.isSelected();
          feature.setSelection(selected);
          // The backup flag is overwritten on every selection click. Ticking a database therefore
          // ticks its backup too, and unticking clears it, but the user can still change backup on
          // its own afterwards.
          database.setProperty("property-database-backup", Boolean.toString(selected));
        });
    optionSelection.addDisplayListener(
        event -> {
          optionSelection.setSelected(feature.isSelected());
          // Databases whose status is not selectable keep their box disabled, while the box still
          // mirrors the feature's selection.
          optionSelection.setEnabled(status.isSelectable());
        });

    optionBackup.addClickListener(
        event -> {
          boolean selected = optionBackup.isSelected();
          database.setProperty("property-database-backup", Boolean.toString(selected));
        });
    optionBackup.addDisplayListener(
        event -> {
          // The backup box is editable only when the feature is upgradeable and the selection box
          // is enabled, which depends on the status. Its tick comes from the database property, so
          // a missing or non-"true" value shows unticked.
          optionBackup.setEnabled(feature.isUpgradeable() && optionSelection.isEnabled());
          optionBackup.setSelected(Boolean.parseBoolean(database.getProperty("property-database-backup")));
        });
  }

  private static String format(FeatureVersion value) {
    if (value.equals(VERSION_DEPLOYING)) {
      return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.version.deploy");
    }
    if (value.equals(VERSION_UPGRADING)) {
      return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.version.upgrade");
    }
    // An empty version shows as a blank cell.
    return value.isEmpty() ? "" : value.toString();
  }

  /**
   * Only UPGRADE and VERIFY produce text; every other purpose gives an empty cell.
   */
  private static String format(Purpose value) {
    switch (value) {
      case UPGRADE:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.action.upgrade");
      case VERIFY:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.action.test");
      default:
        return "";
    }
  }

  private static String format(DatabaseStatus status) {
    switch (status) {
      // EXISTING_CONNECTIONS shows the same "ready" text as READY, but create still renders it as
      // a link, so the user can open the note about open connections.
      case READY:
      case EXISTING_CONNECTIONS:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.ready");
      case NEWEST:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.newest");
      default:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.not_ready");
    }
  }

  /**
   * READY falls through to the empty default, but create never attaches info to READY, so that
   * empty text is never shown.
   */
  private static String formatInfo(DatabaseStatus status) {
    switch (status) {
      case EXISTING_CONNECTIONS:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.connections.info");
      case NEWEST:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.newest.info");
      case UNSUPPORTED_VERSION:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.unsupported.version.info");
      case UNSUPPORTED_LOCALE:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.unsupported.locale.info");
      case UNKNOWN:
        return Translation.getString("DatabaseSelection.WebUpgrade.grid.entry.status.unknown.info");
      default:
        return "";
    }
  }

  // Non-ready states are shown as a link that opens an explanation
  private static WebComponent create(ICollectorHandler<?> handler, DatabaseStatus status) {
    if (status == DatabaseStatus.READY) {
      return new WebLabel(format(status));
    }

    WebComponent component = new WebHyperlink(format(status));
    // The click reports the explanation through the web collector handler, with the status column
    // title as its heading.
    component.addClickListener(
        event ->
            handler.reportInfo(
                Translation.getString("DatabaseSelection.WebUpgrade.grid.title.status"), formatInfo(status)));

    return component;
  }

  @Override
  protected void onDisplay() {
    // Clearing first is required because the header and rows are added again on every display;
    // without it they would pile up.
    layout.clear();
    addHeader();

    configuration()
        .features()
        .stream()
        .filter(feature -> !feature.hasType(Feature.FeatureType.SYSTEM))
        .forEach(this::addRow);
  }
}
