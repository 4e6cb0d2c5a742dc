/*
 * Sets up a wizard with the default Linux configuration and an RPM feature for the local machine.
 * It then runs an AgentUpgradeAction whose onUpgrade is replaced so that it throws
 * OperationFailedException with code 2. The Execution fake keeps every Properties passed to
 * jobDone, so the test can read the ErrorCode the action reported. Its other methods return fixed
 * values or do nothing. The action must end in FAIL status.
 */
package com.sap.businessone.installer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.RpmFeature;
import com.sap.businessone.installer.configuration.configurations.DefaultLinuxConfiguration;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

/**
 * The agent upgrade of one machine (here the local one): a failed upgrade (the installer on the
 * machine ends with a nonzero code) makes the action FAIL and is reported with its code.
 */
class AgentUpgradeActionTest {

	@Test
	void failedUpgradeMakesTheActionFail() {
		final InstallWizard wizard = new InstallWizard();
		wizard.loadConfiguration(new DefaultLinuxConfiguration(wizard));
		// The feature's name ends in the machine's address, and its properties give that machine's
		// address, OS and login.
		final Feature feature = new RpmFeature(wizard, "B1SLDAgent_127.0.0.1");
		feature.setProperty("MACHINE", "127.0.0.1");
		feature.setProperty("MACHINE_OS", "LINUX");
		feature.setProperty("USER", "root");
		feature.setProperty("PASSWORD", "Secret1");
		final List<Properties> done = new ArrayList<>();
		final AgentUpgradeAction action = new AgentUpgradeAction(new Execution(done)) {
			@Override
			protected int onUpgrade(WizardContext context, Machine machine) {
				// Throwing here takes the place of the real upgrade, so nothing runs on the
				// machine; the exception carries the code the action must report.
				throw new OperationFailedException(2, "Unable to upgrade");
			}
		};
		action.addFeature(feature);

		// The action runs in the wizard's own context, with the one feature added above.
		action.execute(wizard.context());

		assertEquals(AbstractAction.ActionProcessingStatus.FAIL, action.getStatus());
		// The first Properties recorded by jobDone carries the exception's code as the string "2".
		assertEquals("2", done.get(0).get("ErrorCode"));
	}

	/**
	 * A fake landscape execution: it keeps each Properties passed to jobDone in the caller's list,
	 * returns 0 or 42 from the methods that return a number, and does nothing in the rest.
	 */
	private static final class Execution implements ILandscapeExecution {

		private final List<Properties> done;

		Execution(final List<Properties> done) {
			this.done = done;
		}

		@Override
		public int createWebThreadContext() {
			return 0;
		}

		@Override
		public void setWebThreadContext(int threadId) {
		}

		@Override
		public void releaseWebThreadContext(int threadId) {
		}

		@Override
		public int jobStart(String id, String text, List<Component> components) {
			return 42;
		}

		@Override
		public int jobStart(String text, List<Component> components) {
			return 42;
		}

		@Override
		public int jobStart(String text, Properties properties) {
			return 42;
		}

		@Override
		public void jobDone(String text, Properties properties) {
			done.add(properties);
		}

		@Override
		public void closeAllJobs() {
		}
	}
}
