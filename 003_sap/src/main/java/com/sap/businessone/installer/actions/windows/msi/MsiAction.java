package com.sap.businessone.installer.actions.windows.msi;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.MsiProduct;

/**
 * Abstract super class for all actions related to an MSI-Product
 *
 */
public abstract class MsiAction extends AbstractInstallerAction {

	/**
	 * The MSI Product to act upon.
	 */
	private final MsiProduct product;

	/**
	 * @param product the MSI Product related to this action
	 */
	public MsiAction(final MsiProduct product) {
		super();
		// The product is not checked for null, but productName() and toString() dereference it, so
		// it must not be null.
		this.product = product;
	}

	/**
	 * @return the MSI Product related to this action
	 */
	protected final MsiProduct product() {
		return product;
	}

	/**
	 * @return the name of the MSI Product related to this action
	 */
	protected final String productName() {
		return product.getName();
	}

	@Override
	public final String toString() {
		// Final, so every subclass prints as its simple name plus the product name, such as
		// "MsiInstallAction<name>".
		return String.format("%s<%s>", this.getClass().getSimpleName(), product.getName());
	}

}
