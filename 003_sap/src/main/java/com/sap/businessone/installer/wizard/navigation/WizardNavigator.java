package com.sap.businessone.installer.wizard.navigation;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.step.Step;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the added steps in order. currentIndex is -1 before the first move. A step entered through
 * skipTo is held in supplementary and overrides the current one.
 */
public final class WizardNavigator {

	private final Configuration config;
	private final List<NavigableStep> steps;
	private int currentIndex;
	private NavigableStep supplementary;

	public WizardNavigator(Configuration configuration) {
		this.config = configuration;
		this.currentIndex = -1;
		this.steps = new ArrayList<>();
	}

	public String getCurrentStepID() {
		return this.getCurrentStep().getID();
	}

	public void add(Step step, NavigableStep.Attribute... attributes) {
		this.steps.add(new NavigableStep(step, attributes));
	}

	public void stop() {
		this.currentIndex = -1;
		this.steps.clear();
	}

	private InstallWizard.WizardMode getCurrentMode() {
		return this.config.options().wizardMode();
	}

	/**
	 * Processes the current step, then activates the next required step. Recurses while each one
	 * can be passed without interaction, and stops at the end or on a failed step.
	 */
	public void goToNext() {
		InstallWizard.WizardMode mode = this.getCurrentMode();
		if (this.supplementary == null) {
			if (this.isValidIndex(this.currentIndex) && !this.steps.get(this.currentIndex).process(mode)) {
				return;
			}
			NavigableStep next = this.findNextRequiredStep();
			if (next == null) {
				return;
			}
			// Parameters are replicated before each forward activation and reverted once per
			// backward move.
			this.config.parameters().replicate();
			if (!next.activate(mode)) {
				return;
			}
			this.goToNext();
		} else {
			if (!this.supplementary.process(mode)) {
				return;
			}
			this.supplementary = null;
			// Leaving a supplementary step re-activates the interrupted step without advancing.
			this.steps.get(this.currentIndex).activate(mode);
		}
	}

	public void goToPrevious() {
		InstallWizard.WizardMode mode = this.getCurrentMode();
		if (this.supplementary == null) {
			NavigableStep previous = this.findPreviousRequiredStep();
			if (previous == null) {
				return;
			}
			this.config.parameters().revert();
			if (!previous.activate(mode)) {
				return;
			}
			this.goToPrevious();
		} else {
			this.supplementary = null;
			this.steps.get(this.currentIndex).activate(mode);
		}
	}

	/**
	 * The first step with a matching ID becomes supplementary; unknown ids are ignored.
	 */
	public void skipTo(String step) {
		NavigableStep navStep;
		InstallWizard.WizardMode mode = this.getCurrentMode();
		for (Iterator<NavigableStep> iterator = this.steps.iterator(); iterator.hasNext();) {
			navStep = iterator.next();
			if (navStep.getID().equals(step)) {
				this.supplementary = navStep;
				this.supplementary.activate(mode);
				break;
			}
		}
	}

	private boolean isValidIndex(int value) {
		return value >= 0 && value < this.steps.size();
	}

	private NavigableStep getCurrentStep() {
		NavigableStep current = this.isValidIndex(this.currentIndex) ? this.steps.get(this.currentIndex) : null;
		return this.supplementary == null ? current : this.supplementary;
	}

	private NavigableStep findNextRequiredStep() {
		// While a supplementary step is active, the current step is returned and the index stays
		// put.
		NavigableStep step, nextStep = this.supplementary == null ? null : this.steps.get(this.currentIndex);
		while (nextStep == null && this.isValidIndex(this.currentIndex + 1)) {
			step = this.steps.get(++this.currentIndex);
			if (step.isRequired()) {
				nextStep = step;
			} else {
				// Marked so findPreviousRequiredStep passes over it and clears the mark on the way
				// back.
				step.addAttribute(NavigableStep.Attribute.SKIPPED);
			}
		}
		return nextStep;
	}

	private NavigableStep findPreviousRequiredStep() {
		NavigableStep step, previousStep = this.supplementary == null ? null : this.steps.get(this.currentIndex);
		while (previousStep == null && this.isValidIndex(this.currentIndex - 1)) {
			step = this.steps.get(--this.currentIndex);
			if (step.hasAttribute(NavigableStep.Attribute.SKIPPED)) {
				step.removeAttribute(NavigableStep.Attribute.SKIPPED);
			} else {
				previousStep = step;
			}
		}
		return previousStep;
	}
}
