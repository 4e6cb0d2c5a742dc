package com.sap.businessone.installer.wizard.step.generic;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.FeatureSelectionWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * WIZARD STEP - Feature selection
 * 
 * The way this step is working is that when configured,List of features is
 * parsed. Then the landscape is parsed for installed features, compared to
 * configured list. The features that exists in landscape are updated. After
 * configuration another method reads state of the panel and selects the
 * software to be installed. This selection might be omited, the configuration
 * itself could select the feature based on already installed version.
 * 
 */
public final class FeatureSelectionWebStep extends DefaultInstallWizardStep {

	/**
	 * Installed version as reported by the landscape, e.g. "9.30.180 PL05" gives 9, 30, 180, 05.
	 */
	private static final Pattern REGEX_FEATURE_VERSION = Pattern.compile("(\\d)[.](\\d{2})[.](\\d{3}) PL(\\d{2})");
	/**
	 * Repository version with an optional fifth digit, e.g. "930.180.05" gives 9, 30, 180, 05, and
	 * "930.180.051" adds 1.
	 */
	private static final Pattern REGEX_REPOSITORY_VERSION = Pattern.compile("(\\d)(\\d{2})[.](\\d{3})[.](\\d{2})(\\d)?");

	public FeatureSelectionWebStep(InstallWizard wizard) {
		super(wizard, "installer-step-feature-web-selection");
		setCollector(InstallWizard.WizardMode.WEB, () -> new FeatureSelectionWebPanel(wizard));
		addValidator(ParameterValidator.expectingAnyValue(Parameter.SelectedFeatures,
				Translation.of("FeatureSelection.check.selection.empty")));
		addValidator(new HostnameValidator());
	}

	@Override
	protected void onInitialize() {

		ParameterAccess parameters = wizard.configuration().parameters();

		LandscapeData data = parameters.unmarshal(Parameter.Landscape, LandscapeData.class);
		// Only leaf features receive versions and a default selection.
		List<Feature> components = wizard.configuration().features().stream().filter(Node::hasNoChildren)
				.collect(Collectors.toList());

		// Initialize version state for new version of all features
		FeatureVersion repositoryVersion = Version.parse(data.getSoftwareRepositoryVersion(), REGEX_REPOSITORY_VERSION)
				.map(v -> v.get(4) > 0 ? v : v.take(4)).map(FeatureVersion::new).orElseGet(FeatureVersion::new);

		// The repository version keeps its fifth part only when that part is above zero. If
		// parsing fails, a default FeatureVersion is used for every feature.
		components.forEach(cmp -> {
			cmp.setVersionInstalled(getInstalledVersion(data.getComponents(), cmp));
			cmp.setVersionNew(repositoryVersion);
		});

		// Select the features to be installed or upgraded
		components.stream().filter(cmp -> !cmp.isSelected()).forEach(cmp -> cmp.setSelection(cmp.isInstalled()));

	}

	/**
	 * When all is set, move the selected features to configuration <br/>
	 */
	@Override
	protected void onProcessData() {
		// isSelected is not checked here. A feature is excluded only by NOTHING purpose or SYSTEM
		// type.
		List<String> keysSelectedFeatures = wizard.configuration().features().stream()
				// Exclude features with nothing purpose
				.filter(f -> !f.hasPurpose(Purpose.NOTHING))
				// exclude system Features
				.filter(f -> !f.hasType(Feature.FeatureType.SYSTEM))
				// get key
				.map(Feature::getKey)
				// collect altogether
				.collect(Collectors.toList());

		wizard.configuration().parameters().setValue(Parameter.SelectedFeatures, keysSelectedFeatures);
	}

	/**
	 * Get version of feature installed from landscape data
	 * 
	 * @param components - data
	 * @param feature    - feature
	 * @return version
	 */
	private FeatureVersion getInstalledVersion(List<LandscapeData.SoftwareComponent> components, Feature feature) {
		// An empty MACHINE matches a component on any machine alias.
		String machine = feature.getProperty("MACHINE");
		// A component matches by either the feature key or its ID property.
		Set<String> identifiers = Stream.of(feature.getKey(), feature.getProperty("ID"))
				.collect(Collectors.toSet());

		// The first match wins. No match gives "", which falls back to an empty Version.
		String strVersion = components.stream().filter(swc -> identifiers.contains(swc.identifier()))
				.filter(swc -> machine.isEmpty() || swc.machineAlias().equals(machine))
				.map(LandscapeData.SoftwareComponent::version).findFirst().orElse("");

		return new FeatureVersion(Version.parse(strVersion, REGEX_FEATURE_VERSION).orElse(new Version()));
	}

	/**
	 * Validator for Hostname of the feature
	 */
	final static class HostnameValidator extends DefaultValidator {

		private static final TString MSG = Translation.of("FeatureSelection.check.hostname.empty");

		@Override
		protected void onValidate(WizardContext context) throws ValidationException {

			// Every selected feature needs a non-blank MACHINE. The first blank one stops
			// validation with an error.
			for (Feature feature : context.features().getSelectedFeatures()) {

				String alias = feature.getProperty("MACHINE");

				if (alias.trim().isEmpty()) {
					throw new ValidationException(ValidationException.Severity.ERROR, MSG);
				}

			}

		}
	}

}
