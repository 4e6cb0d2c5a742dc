package com.sap.businessone.installer.wizard.navigation;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.step.Step;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

/**
 * Wraps a Step with the attributes WizardNavigator uses to decide skipping, validation and
 * backward navigation.
 */
public final class NavigableStep {

	private Step step;
	private EnumSet<Attribute> attributes;

	public NavigableStep(Step step) {
		this.step = Objects.requireNonNull(step);
		this.attributes = EnumSet.noneOf(Attribute.class);
	}

	public NavigableStep(Step step, Attribute... attr) {
		this(step);
		this.addAttribute(attr);
	}

	public String getID() {
		return this.step.toString();
	}

	void addAttribute(Attribute... values) {
		Arrays.stream(values).forEach(attributes::add);
	}

	void removeAttribute(Attribute... values) {
		Arrays.stream(values).forEach(attributes::remove);
	}

	boolean hasAttribute(Attribute value) {
		return this.attributes.contains(value);
	}

	/**
	 * preInitialize runs even for SUPPLEMENTARY steps; only requirement evaluation is skipped for
	 * them.
	 */
	boolean isRequired() {
		this.step.preInitialize();
		return !this.hasAttribute(Attribute.SUPPLEMENTARY) && this.step.evaluateRequirements();
	}

	/**
	 * Returns true when the step can be passed without showing it: an optional step that
	 * validates, or a non-interactive one. VALIDATED is cleared so a re-entered step is checked
	 * again.
	 */
	boolean activate(InstallWizard.WizardMode mode) {
		boolean interactive = this.hasAttribute(Attribute.INTERACTIVE) && mode.allowsInteraction();
		boolean optional = this.hasAttribute(Attribute.OPTIONAL);
		this.step.initialize(mode);
		this.removeAttribute(Attribute.VALIDATED);
		if (optional) {
			this.step.processData();
			// The first flag is true when the mode disallows interaction.
			if (!this.step.validateData(!mode.allowsInteraction(), optional)) {
				this.removeAttribute(Attribute.OPTIONAL);
				return false; // Optional step failed validation: it can no longer be passed over
			}
			this.addAttribute(Attribute.VALIDATED);
		} else if (interactive) {
			return false; // Step requires interaction AND is not optional: wizard interaction required
		}
		return true; // No interaction is required
	}

	/**
	 * Returns true when the step is done. A step already validated in activate is not collected
	 * again. OPTIONAL is dropped so a revisited step is shown to the user.
	 */
	boolean process(InstallWizard.WizardMode mode) {
		if (this.hasAttribute(Attribute.VALIDATED)) {
			return true;
		}
		this.removeAttribute(Attribute.OPTIONAL);
		this.step.collectData(mode);
		this.step.processData();
		if (!this.step.validateData(true, false)) {
			return false;
		}
		this.addAttribute(Attribute.VALIDATED);
		return true;
	}

	public enum Attribute {
		INTERACTIVE, // User input required to process the step
		OPTIONAL, // Step skipped if there's no input required and validation completes successfully during initialization
		SUPPLEMENTARY, // Steps can be jumped into, but are skipped during -> and <- navigation
		SKIPPED, // Not an attribute to be assigned, only used by the wizard controller
		VALIDATED // Not an attribute to be assigned, only used by the wizard controller
	}
}
