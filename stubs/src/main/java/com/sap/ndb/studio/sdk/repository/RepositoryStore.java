/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository;

import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.base.StatusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The content of one system's repository, kept in memory: packages with their descriptions and
 * model files (package/name.type) with their XML and whether they are active. Shared by the
 * repository and the modeler SDK of the same system.
 */
public class RepositoryStore {
	private final Map<String, String> packages = new TreeMap<String, String>();
	private final Map<String, String> files = new TreeMap<String, String>();
	private final Map<String, Boolean> active = new TreeMap<String, Boolean>();

	public synchronized boolean hasPackage(String name) {
		return packages.containsKey(name);
	}

	public synchronized IStatusMessage createPackage(String name, String description) {
		if (packages.containsKey(name)) {
			return StatusMessage.error("Package " + name + " already exists");
		}
		packages.put(name, description);
		return StatusMessage.ok();
	}

	public synchronized IStatusMessage updatePackage(String name, String description) {
		if (!packages.containsKey(name)) {
			return StatusMessage.error("Package " + name + " does not exist");
		}
		packages.put(name, description);
		return StatusMessage.ok();
	}

	/** A package can be deleted only when it holds no files and no sub packages. */
	public synchronized IStatusMessage deletePackage(String name) {
		if (!packages.containsKey(name)) {
			return StatusMessage.error("Package " + name + " does not exist");
		}
		if (!filesOf(name, true).isEmpty() || !subPackagesOf(name).isEmpty()) {
			return StatusMessage.error("Package " + name + " is not empty");
		}
		packages.remove(name);
		return StatusMessage.ok();
	}

	/** Packages whose name is the given one or starts with it followed by a dot. */
	public synchronized List<String> packagesUnder(String name) {
		List<String> result = new ArrayList<String>();
		for (String pkg : packages.keySet()) {
			if (pkg.equals(name) || pkg.startsWith(name + ".")) {
				result.add(pkg);
			}
		}
		return result;
	}

	public synchronized List<String> subPackagesOf(String name) {
		List<String> result = packagesUnder(name);
		result.remove(name);
		return result;
	}

	/** Keys (package/file) of the files in a package, with deep also those of its sub packages. */
	public synchronized List<String> filesOf(String packageName, boolean deep) {
		List<String> result = new ArrayList<String>();
		for (String key : files.keySet()) {
			String pkg = key.substring(0, key.lastIndexOf('/'));
			if (pkg.equals(packageName) || (deep && pkg.startsWith(packageName + "."))) {
				result.add(key);
			}
		}
		return result;
	}

	public synchronized boolean hasFile(String key) {
		return files.containsKey(key);
	}

	/** Stores the content as a new inactive version; the content must be well-formed XML. */
	public synchronized IStatusMessage writeFile(String key, String content) {
		String pkg = key.substring(0, key.lastIndexOf('/'));
		if (!packages.containsKey(pkg)) {
			return StatusMessage.error("Package " + pkg + " does not exist");
		}
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(content.getBytes("UTF-8")));
		} catch (Exception e) {
			return StatusMessage.error("Invalid model content for " + key + ": " + e.getMessage());
		}
		files.put(key, content);
		active.put(key, Boolean.FALSE);
		return StatusMessage.ok();
	}

	public synchronized IStatusMessage activate(String key) {
		if (!files.containsKey(key)) {
			return StatusMessage.error("Object " + key + " does not exist");
		}
		active.put(key, Boolean.TRUE);
		return StatusMessage.ok();
	}

	public synchronized boolean isActive(String key) {
		return Boolean.TRUE.equals(active.get(key));
	}

	public synchronized IStatusMessage deleteFile(String key) {
		if (files.remove(key) == null) {
			return StatusMessage.error("Object " + key + " does not exist");
		}
		active.remove(key);
		return StatusMessage.ok();
	}
}
