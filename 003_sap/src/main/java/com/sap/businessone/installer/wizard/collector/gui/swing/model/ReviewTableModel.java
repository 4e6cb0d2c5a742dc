/*
 * Builds the review table of configuration values, with old and new columns, grouped into titled
 * sections. Callers fill ReviewDataSection objects with lines and requirements and then pass them
 * to add. add evaluates the section's requirements against a fresh wizard context, can keep only
 * the lines whose value changed, and writes a blank separator row, a title row and the lines into
 * one flat row list. On rendering, title rows are bold, changed new values turn blue in
 * reconfiguration mode, and sensitive values show as ****. Neither add nor clear fires table
 * events, so the caller must refresh any table that is already showing.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;

public final class ReviewTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public enum Columns {
		PARAMETER, VALUE_OLD, VALUE_NEW
	}

	private final List<ReviewDataEntry> modelData;
	private final InstallWizard wizard;

	public ReviewTableModel(InstallWizard wizard) {
		this.wizard = wizard;
		this.modelData = new ArrayList<>();
	}

	public void clear() {
		modelData.clear();
	}

	public void add(ReviewDataSection section, boolean changesOnly) {
		// A new context is built on each call, so the requirements see the wizard's state at the
		// moment the section is added.
		DefaultWizardContext context = new DefaultWizardContext(wizard);

		if (!section.requirements.evaluate(context)) 
			return;
		
		// With changesOnly, a section with no changed line is skipped entirely, title included.
		if (changesOnly && !section.anyValueChanged())
			return;

		// The blank separator is written only before the second and later sections, so the table
		// never starts with an empty row.
		if (!modelData.isEmpty())
			modelData.add(new ReviewDataEntry(""));

		modelData.add(new ReviewDataEntry(section.getTitle()));
		section.entries.stream()
		.filter(entry -> !changesOnly || entry.valueChanged())
		.forEach(modelData::add);
	}

	@Override public int getRowCount() {
		return modelData.size();
	}

	@Override public int getColumnCount() {
		return Columns.values().length;
	}

	@Override public String getColumnName(int column) {
		switch (Columns.values()[column]) {
		case PARAMETER:
			return Translation.getString("Review.grid.title.parameter");
		case VALUE_NEW:
			// Outside reconfiguration, both value columns get the same "default" header.
			return this.wizard.configuration().options().is(InstallWizard.WizardPurpose.RECONFIGURATION)
					? Translation.getString("Review.grid.title.value.new") : Translation.getString("Review.grid.title.value.default");
		case VALUE_OLD:
			return this.wizard.configuration().options().is(InstallWizard.WizardPurpose.RECONFIGURATION)
					? Translation.getString("Review.grid.title.value.old") : Translation.getString("Review.grid.title.value.default");
		}

		return null;
	}

	@Override public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override public Object getValueAt(int rowIndex, int columnIndex) {
		ReviewDataEntry entry = modelData.get(rowIndex);

		// Separator rows, which have no description and no values, render as empty in every
		// column.
		if (entry.empty()) 
			return "";

		switch (Columns.values()[columnIndex]) {
		case PARAMETER:
			// Any row whose two values are both empty counts as a title, so a plain line added
			// with an empty value also turns bold.
			boolean title = entry.getNewValue().isEmpty() && entry.getOldValue().isEmpty();
			return String.format("<html><div style='font-weight: %s'>%s</div></html>", title ? "bold" : "normal", entry.getDescription());
		case VALUE_NEW:
			// Raw stored values are compared before masking and formatting, and the blue highlight
			// appears only in reconfiguration mode.
			boolean modified = entry.valueChanged() && this.wizard.configuration().options().is(InstallWizard.WizardPurpose.RECONFIGURATION);
			return String.format("<html><div style='color: %s'>%s</div></html>", modified ? "blue" : "black", entry.getNewValue());
		case VALUE_OLD:
			return entry.getOldValue();
		}

		return null;
	}

	public ReviewDataEntry getData(int rowIndex) {
		return modelData.get(rowIndex);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------------------------------------------------

	public static final class ReviewDataSection {
		private String title;

		private final List<ReviewDataEntry> entries = new ArrayList<>();
		/**
		 * Requirements added through addRequirement decide in ReviewTableModel.add whether the
		 * whole section is shown at all.
		 */
		private final Requirements requirements = Requirements.all();

		public void setTitle(String title) {
			this.title = title;
		}

		public void addRequirement(Requirement requirement) {
			this.requirements.add(requirement);
		}

		public String getTitle() {
			return title;
		}

		public void addLine(String description, String value) {
			// Old and new are the same string, so such a line never counts as changed and
			// changesOnly hides it.
			entries.add(new ReviewDataEntry(description, value, value));
		}

		public void addLine(InstallWizard wizard, String description, Parameter parameter, Function<String, String> formatter) {
			ParameterAccess parameters = wizard.configuration().parameters();

			// A parameter with no value adds no line at all.
			if (parameters.isEmpty(parameter))
				return;

			// The three list-valued parameters expand into one row per member. For selected
			// features and backup servers the description and formatter are not used, and for
			// service layer servers only the description is used.
			switch (parameter) {
			case SelectedFeatures:
				this.entries.addAll(createEntriesForSelectedFeatures(wizard));
				break;
			case ServiceLayerServers:
				this.entries.addAll(createEntriesForServiceLayer(wizard, description));
				break;
			case BackupHanaServers:
				this.entries.addAll(createEntriesForBackupServers(wizard));
				break;
			default:
				this.entries.add(new ReviewDataEntry(wizard, description, parameter, formatter));
			}
		}

		public void addEmptyLine() {
			this.entries.add(new ReviewDataEntry(""));
		}

		public void addLine(InstallWizard wizard, String description, Parameter parameter) {
			this.addLine(wizard, description, parameter, Function.identity());
		}

		private List<ReviewDataEntry> createEntriesForSelectedFeatures(InstallWizard wizard) {
			// Walks up from the parent, at most 10 levels, skips the root (which has no parent),
			// and joins the names nearest first. For example, feature C under B under A under the
			// root R gives "B - A".
			final Function<Feature, String> parentNames = feature -> 
			Stream.iterate(feature.parent(), f -> f == null ? null : f.parent())
			.limit(10)
			.filter(Objects::nonNull)
			.filter(Node::hasParent)
			.map(Feature::getName)
			.collect(Collectors.joining(" - "));

			// Each row has an empty old value and the feature name as new value, so every selected
			// feature counts as changed.
			return wizard.configuration().features()
					.stream()
					.filter(f -> !f.hasType(Feature.FeatureType.SYSTEM))
					.filter(f -> f.hasSelection(Selection.FULL) && !f.hasPurpose(Purpose.NOTHING))
					.map(f -> new ReviewDataEntry(parentNames.apply(f), "", f.getName()))
					.collect(Collectors.toList());
		}

		private static List<ReviewDataEntry> createEntriesForServiceLayer(InstallWizard wizard, String description) {
			ParameterAccess access = wizard.configuration().parameters();
			List<ReviewDataEntry> result = new ArrayList<>();
			// The servers in the original value, by position. Members past that count show an empty
			// old value: with original "a,b" and current a,b,c, row #3 has old "".
			String slOriginal = access.getOriginalValue(Parameter.ServiceLayerServers);
			// An empty original value gives no servers; split would otherwise return one empty
			// element.
			String[] slOriginalServers = slOriginal.isEmpty() ? new String[0] : slOriginal.split(",");
			int slServerCount = slOriginalServers.length;
			int counter = 0;

			for (String member : access.asList(Parameter.ServiceLayerServers))
				result.add(new ReviewDataEntry(String.format("%s #%d", description, ++counter), counter <= slServerCount ? slOriginalServers[counter - 1] : "", member));

			return result;
		}

		private static List<ReviewDataEntry> createEntriesForBackupServers(InstallWizard wizard) {
			ParameterAccess parameters = wizard.configuration().parameters();
			SystemAccess system = wizard.getMachine().accessSystem();
			List<ReviewDataEntry> result = new ArrayList<>();
			BackupHanaServers servers = parameters.unmarshalOrNew(Parameter.BackupHanaServers, BackupHanaServers.class);
			int counter = 0;

			for (BackupHanaServer server : servers.getServers()) {
				String address = server.getSystem().getAddress();
				String port = server.getDatabase().getPort();
				// Only remote servers are numbered. Local, remote, local, remote gives local,
				// remote #1, local, remote #2.
				String description = system.isAddressLocal(address) ? Translation.getString("HanaDatabaseEntries.grid.entry.location.local") : 
					Translation.getString("HanaDatabaseEntries.grid.entry.location.remote") + " #" + (++counter);

				// Old and new are the same address:port, so backup server rows never count as
				// changed.
				result.add(new ReviewDataEntry(description, address + ":" + port, address + ":" + port));
			}

			return result;
		}

		public boolean anyValueChanged() {
			return this.entries.stream().anyMatch(e -> e.valueChanged());
		}
	}

	private static class ReviewDataEntry {
		private final String description, valueNew, valueOld;
		private final boolean sensitive;
		private final Function<String, String> formatter;

		ReviewDataEntry(String description, String oldValue, String newValue) {
			this.description = description;
			this.valueOld = oldValue;
			this.valueNew = newValue;
			this.sensitive = false;
			this.formatter = Function.identity();
		}

		ReviewDataEntry(InstallWizard wizard, String description, Parameter parameter, Function<String, String> formatter) {
			ParameterAccess parameters = wizard.configuration().parameters();
			this.description = description;
			// For parameters that are not configurable, the old value is the current value, so
			// they never show as changed.
			this.valueOld = parameters.isConfigurable(parameter) ? parameters.getOriginalValue(parameter) : parameters.getValue(parameter);
			this.valueNew = parameters.getValue(parameter);
			this.sensitive = parameter.isSensitive();
			this.formatter = formatter;
		}

		ReviewDataEntry(String description) {
			this(description, "", "");
		}

		public final String getDescription() {
			return description;
		}

		public final String getNewValue() {
			if (this.valueNew.isEmpty())
				return "";

			// An empty value stays empty rather than masked. A non-empty sensitive value shows as
			// **** in both columns, and the formatter runs only on unmasked values.
			return this.sensitive ? "****" : formatter.apply(valueNew);
		}

		public final String getOldValue() {
			if (this.valueOld.isEmpty())
				return "";

			return this.sensitive ? "****" : formatter.apply(valueOld);
		}

		public final boolean valueChanged() {
			// Compares the raw values, so a changed sensitive value is still detected even though
			// both columns display ****.
			return !this.valueNew.equals(this.valueOld);
		}

		public final boolean empty() {
			// The description may be null, but both values are dereferenced and must be non-null.
			return (this.description == null || this.description.isEmpty()) 
					&& this.valueNew.isEmpty()
					&& this.valueOld.isEmpty();
		}
	}
}
