/*
 * Represents a feature installed through a Windows installer package and tied to the MsiProduct
 * that carries its platform, upgrade code and package version. The installed version is read by
 * running setup-console.exe from INSTALL_SCRIPT_TEMP_DIR on the wizard's machine, while the new
 * version comes from the product.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.Arrays;

public final class MsiFeature extends Feature {

	private final MsiProduct product;

	public MsiFeature(InstallWizard wizard, String key, FeatureType type, MsiProduct product) {
		super(wizard, key, type);
		this.product = product;
		// product is assigned before this call, so addFeature's ownership check sees this same
		// product and accepts the feature.
		product.addFeature(this);
	}

	public MsiFeature(InstallWizard wizard, FeatureKey key, FeatureType type, MsiProduct product) {
		this(wizard, key.getKey(), type, product);
	}

	public MsiProduct getProduct() {
		return product;
	}

	@Override
	public String getProductKey() {
		return getProduct().getName();		
	}
	
	public Platform getPlatform() {
		return product.getPlatform();
	}

	/**
	 * The description lists the tool and its arguments joined by commas, for example
	 * "setup-console.exe, -getfeatureversion, -upgradeId, ...".
	 */
	private static ReturnValue useMsiTool(Machine machine, String... args) {
		final ShellAccess shell = machine.accessShell();
		final ShellCommand command = new ShellCommand()
				.setDescription("setup-console.exe, "+String.join(", ", Arrays.asList(args)))
				.addArgument(shell.getEnv("INSTALL_SCRIPT_TEMP_DIR")+"\\setup-console.exe")
				.addArgument(Arrays.asList(args));
		return shell.execute(command);
	}

	/**
	 * Nothing is cached here, so each call runs the tool on the machine again; an empty version
	 * means the feature is not installed.
	 */
	@Override
	public boolean isCurrentlyInstalled() {
		return !determineVersionInstaled().isEmpty();
	}

	public static FeatureVersion readVersionInstalled(Machine machine, String productId, String featureId) {
		final ReturnValue result = useMsiTool(machine, "-getfeatureversion", "-upgradeId", productId, "-feature", featureId);
		// Exit code 0 means the output holds the version text. Any other code gives
		// FeatureVersion.EMPTY.
		return result.hasCode(0) ? FeatureVersion.readFromFileName(result.getOutput()) : FeatureVersion.EMPTY;
	}

	@Override
	protected FeatureVersion determineVersionInstaled() {
		return readVersionInstalled(wizard.getMachine(), product.getUpgradeGuid(), getKey());
	}

	@Override
	protected FeatureVersion determineVersionNew() {
		return product.getVersionNew();
	}
}
