/*
 * Describes the installable components read from an XML installation document and lets callers
 * find one by feature key. Static tables map each supported key to the component name used in the
 * document and map that name to its registry name. Another table lists the service names that are
 * recognized. A lookup goes from key to component name to the first component with that name. Each
 * component answers questions about version files, service, registry name and platform from its
 * bound attributes.
 */
package com.sap.businessone.installer.data;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = SBOInstallationsMatrix.TAG_ROOT)
@XmlAccessorType(XmlAccessType.FIELD)
public final class SBOInstallationsMatrix {
	static final String TAG_ROOT = "installation";
	private static final String TAG_COMPONENT = "component";
	/**
	 * A feature key missing from this table can never be found by getComponent.
	 */
	private static final Map<FeatureKey, String> LEGACY_NAMES;
	/**
	 * Several component names share one registry name, for example both client variants.
	 */
	private static final Map<String, String> REGISTRY_NAMES;
	/**
	 * hasService accepts only these four names.
	 */
	private static final Set<String> RECOGNIZED_SERVICES;

	static {
		LEGACY_NAMES = new HashMap<>();
		REGISTRY_NAMES = new HashMap<>();
		RECOGNIZED_SERVICES = new HashSet<>();

		LEGACY_NAMES.put(FeatureKey.SLD, "Server_Tools_SLD");
		LEGACY_NAMES.put(FeatureKey.JOB_SERVICE, "Server_Tools_Job_Service");
		LEGACY_NAMES.put(FeatureKey.LICENSE, "License_Server");
		LEGACY_NAMES.put(FeatureKey.B1_CLIENT_32, "Client");
		LEGACY_NAMES.put(FeatureKey.B1_CLIENT_64, "Client(x64)");
		LEGACY_NAMES.put(FeatureKey.B1_DIAPI_32, "DI");
		LEGACY_NAMES.put(FeatureKey.B1_DIAPI_64, "DI(x64)");
		LEGACY_NAMES.put(FeatureKey.B1_WORKBENCH_32, "Data Transfer Workbench");
		LEGACY_NAMES.put(FeatureKey.B1_WORKBENCH_64, "Data Transfer Workbench x64");
		LEGACY_NAMES.put(FeatureKey.DI_SERVER, "Server_Tools_DIServer");
		LEGACY_NAMES.put(FeatureKey.WORKFLOW, "Server_Tools_Workflow");

		REGISTRY_NAMES.put("Server_Tools_SLD", "SAP Business One ServerTools");
		REGISTRY_NAMES.put("Server_Tools_DIServer", "SAP Business One ServerTools");
		REGISTRY_NAMES.put("Server_Tools_Job_Service", "SAP Business One Mailer");
		REGISTRY_NAMES.put("Server_Tools_Workflow", "SAP Business One ServerTools");
		REGISTRY_NAMES.put("License_Server", "SAP Business One ServerTools");
		REGISTRY_NAMES.put("Client", "SAP Business One Client");
		REGISTRY_NAMES.put("Client(x64)", "SAP Business One Client");
		REGISTRY_NAMES.put("DI", "SAP Business One DI API");
		REGISTRY_NAMES.put("DI(x64)", "SAP Business One DI API (64-bit)");
		REGISTRY_NAMES.put("Data Transfer Workbench", "SAP Business One Data Transfer Workbench");
		REGISTRY_NAMES.put("Data Transfer Workbench x64", "SAP Business One Data Transfer Workbench");

		RECOGNIZED_SERVICES.add("B1LicenseService");
		RECOGNIZED_SERVICES.add("SBODI_Server");
		RECOGNIZED_SERVICES.add("SBOWorkflowEngine");
		RECOGNIZED_SERVICES.add("SBOMail");
	}

	@XmlRootElement(name = "id")
	@XmlAccessorType(XmlAccessType.NONE)
	public static final class Identifier {
		@XmlAttribute
		private String guid;

		@XmlAttribute(name = "version_file")
		private String versionFile;

		public String getGuid() {
			return guid;
		}

		/**
		 * Only a value wrapped in braces counts as a GUID. Any other value, including null, makes
		 * the id apply to every GUID.
		 */
		public boolean hasGuid() {
			return guid != null && guid.startsWith("{") && guid.endsWith("}");
		}

		/**
		 * Never returns null, so the trim in getVersionFiles can be applied to every entry.
		 */
		public String getVersionFile() {
			return versionFile == null ? "" : versionFile;
		}
	}

	@XmlRootElement(name = SBOInstallationsMatrix.TAG_COMPONENT)
	@XmlAccessorType(XmlAccessType.FIELD)
	public static final class Component {
		@XmlAttribute
		private String name;

		@XmlAttribute(name = "full_name")
		private String fullName;

		@XmlAttribute(name = "service_name")
		private String serviceName;

		@XmlAttribute(name = "Platform")
		private String platform;

		@XmlElement(name = "id")
		private List<Identifier> ids;

		/**
		 * Keeps ids without a GUID and ids whose GUID equals the argument ignoring case. It then
		 * trims the paths, drops blank ones and removes duplicates. For example, ids {A} with
		 * a.dll, no GUID with b.dll and {B} with c.dll, queried with {a}, give a.dll and b.dll.
		 */
		public Set<String> getVersionFiles(final String guid) {
			if (ids == null) {
				return Collections.emptySet();
			}
			return ids.
					stream().
					filter(id -> !id.hasGuid() || id.getGuid().equalsIgnoreCase(guid)).
					map(Identifier::getVersionFile).
					map(String::trim).
					filter(path -> !path.isEmpty()).
					collect(Collectors.toSet());
		}

		public boolean hasVersionFiles(final String guid) {
			return !this.getVersionFiles(guid).isEmpty();
		}

		public String getName() {
			return name;
		}

		public String getFullName() {
			return fullName;
		}

		public boolean hasService() {
			return serviceName != null && RECOGNIZED_SERVICES.contains(serviceName);
		}

		public String getServiceName() {
			// Returns an empty string, not null, for a missing or unrecognized service name.
			return hasService() ? serviceName : "";
		}

		public String getRegistryName() {
			// Returns null when the name has no entry in the registry table.
			return REGISTRY_NAMES.get(getName());
		}

		public Platform getPlatform() {
			// Only presence matters here: a missing or empty attribute means X86, and any other
			// text, whatever it says, means X64.
			return platform == null || platform.isEmpty() ? Platform.X86 : Platform.X64;
		}
	}

	@XmlElement(name = TAG_COMPONENT)
	private List<Component> components;

	public SBOInstallationsMatrix(final List<Component> components) {
		this.components = components;
	}

	public SBOInstallationsMatrix() {
		this(new ArrayList<>());
	}

	/**
	 * A null list from the constructor or from unmarshalling is replaced by an empty stored list,
	 * so the result is live and modifiable.
	 */
	public List<Component> getComponents() {
		if (components == null) {
			components = new ArrayList<>();
		}
		return components;
	}

	/**
	 * Returns empty at once for a key without a legacy name. Otherwise it returns the first
	 * component in document order whose name matches.
	 */
	public Optional<Component> getComponent(final FeatureKey key) {
		if (!LEGACY_NAMES.containsKey(key)) {
			return Optional.empty();
		}
		return getComponents().
				stream().
				filter(cmp -> cmp.getName().equals(LEGACY_NAMES.get(key))).
				findFirst();
	}

	/**
	 * A key that cannot be parsed gives empty, the same result as a key without a legacy name.
	 */
	public Optional<Component> getComponent(final String key) {
		return FeatureKey.
				parse(key).
				map(this::getComponent).
				orElse(Optional.empty());
	}
}
