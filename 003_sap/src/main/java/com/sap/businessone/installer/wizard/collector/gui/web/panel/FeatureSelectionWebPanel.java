/*
 * Builds a tree-shaped table of installable features in which each row's checkbox selects or
 * deselects that feature. Rows are created once in the constructor, walking the root's feature
 * list, skipping system features and indenting each row by its depth. Parent features get a bold
 * name spanning the rest of the row. Leaf features also show their installed version, new version
 * and action. The checkbox listeners keep the box and the Feature model in step, and onDisplay
 * hides the Previous button.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebCheckBox;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;

import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class FeatureSelectionWebPanel extends AbstractWebPanel {

  private static final int COLUMN_COUNT_NAME = 3;
  /**
   * Header: 1 empty + 3 name + 3 = 7. Leaf row: 1 box + level offsets + (3 − level) name + 3 = 7.
   * For example, level 1 gives 1+1+2+3.
   */
  private static final int COLUMN_COUNT_TOTAL = 7;

  private final WebTableLayout layout;

  public FeatureSelectionWebPanel(InstallWizard wizard) {
    super(wizard);

    setTitle(Translation.getString("FeatureSelection.Web.title"));

    // A one-column spacer row goes above the table; the table itself is added only after all its
    // rows are built.
    addLayout(new WebTableLayout(1).addEmptyRow());
    layout = new WebTableLayout("table_wrap", COLUMN_COUNT_TOTAL);
    layout.setMaxHeight(280);

    layout.addHeader(
        row -> {
          final WebLabel lblName = new WebLabel(Translation.getString("FeatureSelection.Web.grid.title.name"));
          final WebLabel lblVersionOld =
              new WebLabel(Translation.getString("FeatureSelection.Web.grid.title.version.old"));
          final WebLabel lblVersionNew =
              new WebLabel(Translation.getString("FeatureSelection.Web.grid.title.version.new"));
          final WebLabel lblAction = new WebLabel(Translation.getString("FeatureSelection.Web.grid.title.action"));

          Stream.of(lblName, lblVersionOld, lblVersionNew, lblAction).forEach(cmp -> cmp.setAlign("center"));

          row.addEmptyColumn();
          row.add(lblName, COLUMN_COUNT_NAME);
          row.add(lblVersionOld);
          row.add(lblVersionNew);
          row.add(lblAction);
        });

    configuration()
        .features()
        .getRoot()
        .toList()
        .stream()
        .filter(feature -> !feature.hasType(Feature.FeatureType.SYSTEM))
        .forEach(this::addRow);

    addLayout(layout);
  }

  private void addRow(Feature feature) {
    final WebCheckBox option = new WebCheckBox();
    option.setName("selection-" + feature.getName());

    final WebLabel lblOffset = new WebLabel();
    final WebLabel fName = new WebLabel(feature.getName());
    final WebLabel fVersionOld = new WebLabel(format(feature.getVersionInstalled()));
    final WebLabel fVersionNew = new WebLabel(format(feature.getVersionNew()));
    final WebLabel fPurpose = new WebLabel();

    // getLevel counts ancestors, so a direct child of the root (getLevel 1) gets level 0 and no
    // indent, while a grandchild gets one 15-pixel offset cell.
    int level = getLevel(feature) - 1;

    lblOffset.setWidth(15);

    option.addDisplayListener(
        event -> {
          // Copies the feature's selection into the box only when the two differ and the feature
          // is not partially selected. The box is enabled exactly when the feature is not locked.
          if (option.isSelected() != feature.isSelected() && !feature.hasSelection(Selection.PARTIAL)) {
            option.setSelected(feature.isSelected());
          }
          if (option.isEnabled() == feature.isLocked()) {
            option.setEnabled(!feature.isLocked());
          }
        });

    option.addClickListener(event -> feature.setSelection(option.isSelected()));
    option.addDisplayListener(event -> option.setSelected(feature.isSelected()));

    fPurpose.addDisplayListener(event -> fPurpose.setText(format(feature.getPurpose())));

    // Selecting this feature also selects the feature named by its SELECTS property
    if (feature.hasProperty("SELECTS")) {
      // The extra listener only ever selects the other feature; unticking this one leaves the
      // other unchanged. If no feature by that name is found, nothing is attached.
      Consumer<Feature> selectOther = f -> option.addClickListener(event -> {
          if (option.isSelected()) {
            f.setSelection(true);
          }
      });

      final String other = feature.getProperty("SELECTS");
      configuration()
          .features()
          .find(other)
          .ifPresent(selectOther);
    }

    Stream.of(option, fVersionOld, fVersionNew, fPurpose).forEach(cmp -> cmp.setAlign("center"));

    if (feature.hasChildren()) {
      fName.setFontWeight("bold");

      layout.addRow(
          row -> {
            row.add(option);
            IntStream.range(0, level).forEach(x -> row.add(lblOffset));
            // A parent row has no version or action cells; its name gets a span of
            // Integer.MAX_VALUE instead of a counted width.
            row.add(fName, Integer.MAX_VALUE);
          });
    } else {
      // A leaf with an ID property shows its MACHINE property in italics instead of its feature
      // name.
      if (feature.hasProperty("ID")) {
        fName.setText(feature.getProperty("MACHINE"));
        fName.setFontStyle("italic");
      }
      layout.addRow(
          row -> {
            row.add(option);
            IntStream.range(0, level).forEach(x -> row.add(lblOffset));
            row.add(fName, COLUMN_COUNT_NAME - level);
            row.add(fVersionOld);
            row.add(fVersionNew);
            row.add(fPurpose);
          });
    }
  }

  private static String format(FeatureVersion version) {
    return version.isEmpty() ? "" : version.toString();
  }

  private static String format(Purpose purpose) {
    // NOTHING shows as an empty cell; any other purpose shows its toString text.
    return purpose.equals(Purpose.NOTHING) ? "" : purpose.toString();
  }

  private static int getLevel(Feature feature) {
    // Recurses up the parent chain, adding one per ancestor; a feature with no parent is level 0.
    return feature.hasParent() ? 1 + getLevel(feature.parent()) : 0;
  }

  @Override
  protected void onDisplay() {
    // Hides the Previous button each time this panel is shown.
    setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
  }
}
