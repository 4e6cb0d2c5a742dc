/*
 * Describes one installer package by name, platform and upgrade code, and fetches facts about it
 * on demand: the installed and new versions, the product code, the cached package path and the
 * package file name. Each value is stored in a field once obtained and reused, so later calls do
 * not rerun the console tool. The class also keeps the set of MsiFeature objects that belong to
 * the package.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class MsiProduct {

	private final String name;
	private final String upgradeCode;
	private final Platform platform;
	private String[] legacyUninstaller;
	private String localCache;
	private String fileName;
	private String productId;
	private final Set<MsiFeature> features;
	private FeatureVersion versionInstalled;
	private FeatureVersion versionNew;
	private final InstallWizard wizard;

	public MsiProduct(InstallWizard wizard, String name, Platform platform, String guid) {
		this.wizard = wizard;
		this.name = name;
		this.upgradeCode = guid;
		this.platform = platform;
		this.legacyUninstaller = null;
		this.features = new HashSet<>();
		this.localCache = null;
		this.productId = null;
	}

	public void setLegacyUninstaller(String[] uninstaller) {
		this.legacyUninstaller = uninstaller;
	}

	public String[] getLegacyUninstaller() {
		return legacyUninstaller;
	}

	public String getName() {
		return name;
	}

	public Platform getPlatform() {
		return platform;
	}

	public String getUpgradeGuid() {
		return upgradeCode;
	}

	public Set<MsiFeature> getFeatures() {
		return features;
	}

	/**
	 * A feature already tied to a different product is rejected with IllegalArgumentException.
	 * Features whose product is this one or null are added to the set.
	 */
	public void addFeature(MsiFeature... featuresIn) {
		for(MsiFeature feature : featuresIn) {
			if(feature.getProduct() != null && !feature.getProduct().equals(this)) {
				throw new IllegalArgumentException(feature + " is already assigned to another product!");
			}
			features.add(feature);
		}
	}

	/**
	 * Queries the tool with the upgrade code. Exit code 0 yields the version parsed from the
	 * output; any other code yields FeatureVersion.EMPTY.
	 */
	public FeatureVersion getVersionCurrentlyInstalled(Machine machine) {
		final ReturnValue result = useMsiTool("-getproductversion", "-upgradeId", upgradeCode);
		return result.hasCode(0) ? FeatureVersion.readFromFileName(result.getOutput()) : FeatureVersion.EMPTY;
	}
	
	/**
	 * The result is cached after the first query, so a version change made later in the same run
	 * is not reflected here.
	 */
	public FeatureVersion getVersionInstalled() {
		if(versionInstalled == null) {
			versionInstalled = getVersionCurrentlyInstalled(wizard.getMachine());
		}
		return versionInstalled;
	}

	/**
	 * Reads the version from the packages under ORIG_PATH\MSI. If that throws
	 * IllegalArgumentException, a default FeatureVersion is stored instead, so the read is not
	 * retried.
	 */
	public FeatureVersion getVersionNew() {
		if(versionNew == null) {
			final String pathToMSI = wizard.getMachine().accessShell().getEnv("ORIG_PATH")+"\\MSI";
			try {
				versionNew = FeatureVersion.readFromMsi(wizard, pathToMSI, name, platform);
			} catch (IllegalArgumentException e) {
				versionNew = new FeatureVersion();
			}
		}
		return versionNew;
	}

	public String getLocalCache(Machine machine) {
		if(localCache == null) {
			// A non-zero exit code leaves the cache null, so the next call asks the tool again,
			// and this call returns null.
			final ReturnValue result = useMsiTool("-getlocalcache", "-upgradeId", upgradeCode);
			if(result.hasCode(0)) {
				localCache = result.getOutput();
			}
		}
		return localCache;
	}

	public String getFileName(Machine machine) {
		if(fileName == null) {
			final String origPath = machine.accessShell().getEnv("ORIG_PATH");
			// The quotes keep the path as one argument on a command line. For example, name X,
			// version string 1.0 and platform text x64 give "<ORIG_PATH>\MSI\X-1.0.x64.msi" with
			// the quotes included.
			fileName = String.format("\"%s\\MSI\\%s-%s.%s.msi\"", origPath, name, getVersionNew().toMSIString(), platform);
		}
		return fileName;
	}

	/**
	 * Copies the cached package into TEMP_DIR under the same file name and points localCache at
	 * the copy. Files.copy without options throws if the target already exists.
	 */
	public void backUpLocalCache(Machine machine) throws IOException {
		final String tmpDir = machine.accessShell().getEnv("TEMP_DIR");
		final Path source = machine.accessFilesystem().getPath(getLocalCache(machine));
		final Path target = machine.accessFilesystem().getPath(tmpDir, source.getFileName().toString());
		Files.copy(source, target);
		localCache = target.toString();
	}

	public String getProductGuid() {
		if(productId == null) {
			// Uses the same caching as getLocalCache: on failure the field stays null and the next
			// call retries.
			final ReturnValue result = useMsiTool("-getproductid", "-upgradeId", upgradeCode);
			if(result.hasCode(0)) {
				productId = result.getOutput();
			}
		}
		return productId;
	}

	private ReturnValue useMsiTool(String... args) {
		final ShellAccess shell = wizard.getMachine().accessShell();
		final ShellCommand command = new ShellCommand()
				.addArgument(shell.getEnv("INSTALL_SCRIPT_TEMP_DIR")+"\\setup-console.exe")
				.addArgument(Arrays.asList(args));
		return shell.execute(command);
	}
}
