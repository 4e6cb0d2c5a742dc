/*
 * Maps each installable feature to the string key used to look it up in a Configuration's feature
 * tree, and turns key strings back into constants. Exact matches go through identify or
 * parse(String); prefix or regex matches collect into an EnumSet, which iterates in declaration
 * order. The instance helpers resolve a constant against configuration.features(): isAvailable
 * asks the tree root whether it holds the key, and getObject fetches the Feature. The selection,
 * purpose and type queries build on those two and report a missing feature as false rather than
 * throwing. getSeparatedNamesForSelectedKeys turns the selected constants into translated display
 * names.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.exceptions.MissingRPMPackageException;
import com.sap.businessone.installer.utils.translation.Translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum FeatureKey {

	TOMCAT("B1ServerToolsTomcat"),
	JAVA("B1ServerToolsJava"),
	JAVA64("B1ServerToolsJava64"),
	COMMON("B1ServerToolsCommon"),
	SUPPORT("B1ServerToolsSupport"),
	SERVER_TOOLS("B1ServerTools"),
	LANDSCAPE("B1ServerToolsLandscape"),
	XAPP_FOLDER("AppFramework"),
	XAPP("B1ServerToolsXApp"),
	SLD("B1ServerToolsSLD"),
	LICENSE("B1ServerToolsLicense"),
	WORKFLOW("B1ServerToolsWorkflow"),
	SERVICE_MANAGER("B1ServerToolsServiceManager"),
	DI_SERVER("B1ServerToolsDIServer"),
	JOB_SERVICE("B1ServerToolsJobService"),
	MOBILE_SERVICE("B1ServerToolsMobileService"),
	EXTENSION_MANAGER("B1ServerToolsExtensionManager"),

	SERVER("B1Server"),
	SERVER_SYS_COMPONENT("B1ServerSystemComponent"),
	SERVER_SHARE("B1ServerSHR"),
	SERVER_COMMON_DB("B1ServerCommonDB"),
	SERVER_COMPANY_DB("B1ServerCompanyDB"),
	SERVER_DEMO_DB("B1ServerDemoDB"),
	SERVER_DEMO_DB_AR("B1ServerDemoDB_AR"),
	SERVER_DEMO_DB_AT("B1ServerDemoDB_AT"),
	SERVER_DEMO_DB_AU("B1ServerDemoDB_AU"),
	SERVER_DEMO_DB_BE("B1ServerDemoDB_BE"),
	SERVER_DEMO_DB_BR("B1ServerDemoDB_BR"),
	SERVER_DEMO_DB_CA("B1ServerDemoDB_CA"),
	SERVER_DEMO_DB_CH("B1ServerDemoDB_CH"),
	SERVER_DEMO_DB_CL("B1ServerDemoDB_CL"),
	SERVER_DEMO_DB_CN("B1ServerDemoDB_CN"),
	SERVER_DEMO_DB_CR("B1ServerDemoDB_CR"),
	SERVER_DEMO_DB_CY("B1ServerDemoDB_CY"),
	SERVER_DEMO_DB_CZ("B1ServerDemoDB_CZ"),
	SERVER_DEMO_DB_DE("B1ServerDemoDB_DE"),
	SERVER_DEMO_DB_DK("B1ServerDemoDB_DK"),
	SERVER_DEMO_DB_ES("B1ServerDemoDB_ES"),
	SERVER_DEMO_DB_FI("B1ServerDemoDB_FI"),
	SERVER_DEMO_DB_FR("B1ServerDemoDB_FR"),
	SERVER_DEMO_DB_GB("B1ServerDemoDB_GB"),
	SERVER_DEMO_DB_GR("B1ServerDemoDB_GR"),
	SERVER_DEMO_DB_GT("B1ServerDemoDB_GT"),
	SERVER_DEMO_DB_HU("B1ServerDemoDB_HU"),
	SERVER_DEMO_DB_IL("B1ServerDemoDB_IL"),
	SERVER_DEMO_DB_IN("B1ServerDemoDB_IN"),
	SERVER_DEMO_DB_IT("B1ServerDemoDB_IT"),
	SERVER_DEMO_DB_JP("B1ServerDemoDB_JP"),
	SERVER_DEMO_DB_KR("B1ServerDemoDB_KR"),
	SERVER_DEMO_DB_MX("B1ServerDemoDB_MX"),
	SERVER_DEMO_DB_NL("B1ServerDemoDB_NL"),
	SERVER_DEMO_DB_NO("B1ServerDemoDB_NO"),
	SERVER_DEMO_DB_PA("B1ServerDemoDB_PA"),
	SERVER_DEMO_DB_PL("B1ServerDemoDB_PL"),
	SERVER_DEMO_DB_PT("B1ServerDemoDB_PT"),
	SERVER_DEMO_DB_RU("B1ServerDemoDB_RU"),
	SERVER_DEMO_DB_SE("B1ServerDemoDB_SE"),
	SERVER_DEMO_DB_SG("B1ServerDemoDB_SG"),
	SERVER_DEMO_DB_SK("B1ServerDemoDB_SK"),
	SERVER_DEMO_DB_TR("B1ServerDemoDB_TR"),
	SERVER_DEMO_DB_US("B1ServerDemoDB_US"),
	SERVER_DEMO_DB_ZA("B1ServerDemoDB_ZA"),
	SERVER_HELP("B1ServerHelp"),
	SERVER_HELP_CS("B1ServerHelp_CS"),
	SERVER_HELP_DA("B1ServerHelp_DA"),
	SERVER_HELP_DE("B1ServerHelp_DE"),
	SERVER_HELP_EL("B1ServerHelp_EL"),
	SERVER_HELP_EN("B1ServerHelp_EN"),
	SERVER_HELP_ESCO("B1ServerHelp_ESCO"),
	SERVER_HELP_FI("B1ServerHelp_FI"),
	SERVER_HELP_FR("B1ServerHelp_FR"),
	SERVER_HELP_HE("B1ServerHelp_HE"),
	SERVER_HELP_HU("B1ServerHelp_HU"),
	SERVER_HELP_IT("B1ServerHelp_IT"),
	SERVER_HELP_JA("B1ServerHelp_JA"),
	SERVER_HELP_KO("B1ServerHelp_KO"),
	SERVER_HELP_NL("B1ServerHelp_NL"),
	SERVER_HELP_NO("B1ServerHelp_NO"),
	SERVER_HELP_PL("B1ServerHelp_PL"),
	SERVER_HELP_PT("B1ServerHelp_PT"),
	SERVER_HELP_PTBR("B1ServerHelp_PTBR"),
	SERVER_HELP_RU("B1ServerHelp_RU"),
	SERVER_HELP_SK("B1ServerHelp_SK"),
	SERVER_HELP_SV("B1ServerHelp_SV"),
	SERVER_HELP_ZF("B1ServerHelp_ZF"),
	SERVER_HELP_ZH("B1ServerHelp_ZH"),
	SERVER_ADDONS("B1ServerAddons"),
	SERVER_OUTLOOK_INT("B1ServerOI"),

	B1A("B1AnalyticsPlatform"),
	B1A_OLAP("B1AnalyticsOlap"),
	B1A_TOMCAT_WS("B1AnalyticsTomcatWS"),
	B1A_ENT_SEARCH("B1AnalyticsTomcatEntSearch"),
	B1A_SRVC_DASH("B1AnalyticsTomcatDashboard"),
	B1A_SRVC_REPLI("B1AnalyticsTomcatReplication"),
	B1A_SRVC_CONFIG("B1AnalyticsTomcatConfiguration"),
	B1A_PRED_ANALYS("B1AnalyticsTomcatPredictiveAnalysis"),
	B1A_COMMON("B1AnalyticsPlatformCommon"),

	BCK("B1Backup"),
	BCK_BackupService("B1BackupService"),

	B1_SERVICE_LAYER_APACHE("B1ServiceLayerApacheWebServer"),
	B1_SERVICE_LAYER_FOLDER("B1ServiceLayerFolder"),
	B1_SERVICE_LAYER_COMPONENT("B1ServiceLayerComponent"),

	SLD_AGENT("B1SLDAgent"),

	BOD_TOMCAT("BODTomcat"),
	BOD_JAVA64("BODJava64"),
	BOD_SUPPORT("BODSupport"),
	BOD_UAP("BODUAP"),
	BOD_SLD("BODSLDOD"),
	BOD_SLD_AGENT("BODSLDAgent"),
	
	B1_IMPLEMETATION_TOOLS("B1ImplementationTools"),
	B1_CLIENT_32("B1Client"),
	B1_CLIENT_64("B1Client64"),
	B1_DIAPI_32("B1DIAPI"),
	B1_DIAPI_64("B1DIAPI64"),
	B1_WORKBENCH_32("B1DataTransferWorkbench"),
	B1_WORKBENCH_64("B1DataTransferWorkbench64");
	
	/**
	 * Lookups compare against this string with equals, so case and underscores must match exactly.
	 */
	private String featureKey;

	private FeatureKey(String key) {
		this.featureKey = key;
	}

	public final String getKey() {
		return this.featureKey;
	}

	/**
	 * Scans constants in declaration order and returns the first whose key equals the argument. An
	 * unknown or null key throws IllegalArgumentException with the key in the message, whereas
	 * parse(String) returns an empty Optional.
	 */
	@Deprecated
	public static FeatureKey identify(String key) {
		return Stream.of(FeatureKey.values())
				.filter(x -> x.getKey().equals(key))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(key + " is invalid Feature key!"));
	}

	/**
	 * Collects every constant whose key starts with the argument. For example, "B1ServerDemoDB"
	 * yields SERVER_DEMO_DB plus every country variant such as SERVER_DEMO_DB_DE, while "B1Server"
	 * also picks up all the server tools keys. No match gives an empty set, not an exception.
	 */
	@Deprecated
	public static EnumSet<FeatureKey> identifyAll(String key) {
		return Stream.of(FeatureKey.values())
				.filter(x -> x.getKey().startsWith(key))
				.collect(Collectors.toCollection(
						() -> EnumSet.noneOf(FeatureKey.class)
				));
	}

	/**
	 * Uses the same exact, case-sensitive match as identify, but reports an unknown key as an
	 * empty Optional instead of throwing.
	 */
	public static Optional<FeatureKey> parse(String key) {
		return Stream.of(FeatureKey.values())
				.filter(x -> x.getKey().equals(key))
				.findFirst();
	}

	/**
	 * Keeps the constants whose whole key matches the pattern, because matches() is used rather
	 * than find(). For example, "B1ServerHelp_.*" selects every language help key but not
	 * SERVER_HELP, whose key has no underscore.
	 */
	public static EnumSet<FeatureKey> parse(Pattern pattern) {
		return Stream.of(FeatureKey.values())
				.filter(x -> pattern.matcher(x.getKey()).matches())
				.collect(Collectors.toCollection(
						() -> EnumSet.noneOf(FeatureKey.class)
				));	
	}

	/**
	 * Returns the Feature stored under this constant in the configuration's feature map, after the
	 * root check in isAvailable. Otherwise it throws MissingRPMPackageException, which the boolean
	 * helpers below catch and turn into false.
	 */
	@Deprecated
	public final Feature getObject(Configuration configuration) throws MissingRPMPackageException {
		if(this.isAvailable(configuration)) {
			return configuration.features().get(this);
		}
		throw new MissingRPMPackageException(this);
	}

	/**
	 * Availability is decided solely by the root node's hasKey for this constant's key string.
	 */
	@Deprecated
	public final boolean isAvailable(Configuration configuration) {
		return configuration.features().getRoot().hasKey(this.featureKey);
	}

	/**
	 * A feature with children counts as selected when its selection is FULL or PARTIAL; a leaf
	 * needs FULL. A feature missing from the configuration is never selected.
	 */
	@Deprecated
	public final boolean isSelected(Configuration configuration) {
		try {
			if(this.getObject(configuration).hasChildren()) {
				return this.hasSelection(configuration, Selection.FULL, Selection.PARTIAL);
			}
			return this.hasSelection(configuration, Selection.FULL);
		} catch (MissingRPMPackageException e) {
			return false;
		}
	}

	/**
	 * The availability check short-circuits first, so getObject is only reached for a present
	 * feature; the purposes are then passed to Feature.hasPurpose.
	 */
	@Deprecated
	public final boolean hasPurpose(Configuration configuration, Purpose... anyPurpose) {
		try {
			return this.isAvailable(configuration) && this.getObject(configuration).hasPurpose(anyPurpose);
		} catch (MissingRPMPackageException e) {
			return false;
		}
	}

	@Deprecated
	public final boolean hasSelection(Configuration configuration, Selection... anySelection) {
		try {
			return this.isAvailable(configuration) && this.getObject(configuration).hasSelection(anySelection);
		} catch (MissingRPMPackageException e) {
			return false;
		}
	}

	/**
	 * This skips isAvailable and relies on getObject throwing for a missing feature, which is
	 * caught and yields false.
	 */
	@Deprecated
	public final boolean hasType(Configuration configuration, Feature.FeatureType... anyType) {
		try {
			return this.getObject(configuration).hasType(anyType);
		} catch (MissingRPMPackageException e) {
			return false;
		}
	}

	/**
	 * Both parts resolve the feature on their own, so one call looks it up in the configuration
	 * several times.
	 */
	@Deprecated
	public final boolean isSelectedFor(Configuration configuration, Purpose... anyPurpose) {
		return this.isSelected(configuration) && this.hasPurpose(configuration, anyPurpose);
	}

	/**
	 * Links this feature to the given one only when both are present in the configuration. If
	 * either is missing, the call does nothing and reports nothing.
	 */
	@Deprecated
	public final void addDependency(Configuration configuration, FeatureKey feature) {
		if(this.isAvailable(configuration) && feature.isAvailable(configuration))
			try {
				this.getObject(configuration).addDependency(feature.getObject(configuration));
			} catch (MissingRPMPackageException e) {
				return;
			}
	}
	
	/**
	 * Builds a display string from the selected keys only, in argument order. Each key is
	 * lowercased into the translation id feature.<key>.name, so TOMCAT looks up
	 * feature.b1servertoolstomcat.name. A key passed twice appears twice, and if none is selected
	 * the result is the empty string.
	 */
	public static String getSeparatedNamesForSelectedKeys(Configuration configuration, String separator, FeatureKey ... featureKeys){
		List<FeatureKey> keys = Arrays.asList(featureKeys);
		List<String> requiredBy = new ArrayList<>(keys.size());
		keys
		.stream()
		.filter(key -> key.isSelected(configuration))
		.forEach(key -> requiredBy.add(Translation.getString("feature.%s.name", key.getKey().toLowerCase())));
		return requiredBy
				.stream()
				.collect(Collectors.joining(separator));
	}
}
