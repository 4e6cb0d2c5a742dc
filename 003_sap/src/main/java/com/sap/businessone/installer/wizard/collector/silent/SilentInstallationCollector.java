/*
 * Runs the installation scenario's actions without a user interface and blocks until a progress
 * reporter signals that they have finished. If the scenario then needs a rollback and the rollback
 * option is enabled, it runs the actions again with the rollback flag set and blocks again. The
 * inner reporter drops numeric progress, forwards messages to the wizard's collector handler, and
 * sets the shared finished flag on start and on finish.
 */
package com.sap.businessone.installer.wizard.collector.silent;

import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.IProgressReporter;

/**
 * Class SilentInstallationCollector is invoked when all data is collected and the actual installation process is started.
 */
public class SilentInstallationCollector extends AbstractSilentCollector {

	/**
	 * Volatile, so that a write made by the reporter on another thread is seen by the polling
	 * loop.
	 */
	private volatile boolean hasFinished;

	public SilentInstallationCollector(InstallWizard wizard) {
		super(wizard);
	}

	@Override
	public final void activate() {
		wizard.getInstallationScenario().processActions(new SilentProgressReporter(this.wizard), false);
		waitUntilFinished();
		if (this.wizard.getInstallationScenario().isRollbackNeeded() && this.wizard.configuration().options().is(OptionsAccess.RollbackOption.ENABLED)) {
			// The flag is still true from the first run, so without this reset the second wait
			// would return at once.
			this.hasFinished = false;
			this.wizard.getInstallationScenario().processActions(new SilentProgressReporter(this.wizard), true);
			waitUntilFinished();
		}
	}

	/**
	 * Polls the flag every 100 ms; an interrupt ends the wait early, even if the actions are still
	 * running.
	 */
	private void waitUntilFinished() {
		while (!hasFinished)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
	}

	@Override
	public void collectData() {
	}

	private class SilentProgressReporter implements IProgressReporter {

		private final ICollectorHandler<?> handler;

		SilentProgressReporter(final InstallWizard wizard) {
			this.handler = wizard.getCollectorHandler();
		}

		@Override
		public void setValue(int value) {
			//WILL NOT BE REPORTED OUTSIDE GUI
		}

		@Override
		public void setMaximum(int maximum) {
			//WILL NOT BE REPORTED OUTSIDE GUI
		}

		@Override
		public void report(String message) {
			handler.reportProgress(message);
		}

		@Override
		public void onStart() {
			hasFinished = false;
		}

		@Override
		public void onFinish() {
			hasFinished = true;
		}
	}

}
