/*
 * Uses the WizardMachines of a new InstallWizard and checks, by object identity, which Machine
 * each lookup returns. The local machine is registered under one set of credentials only as a
 * recognisable object. Every later call builds fresh credential objects, so lookups must rely on
 * equal values, not on the same instance.
 */
package com.sap.businessone.installer.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.Machine;

/**
 * Machines are kept per credentials: a later lookup with equal credentials (a new instance, as the
 * steps build them from parameters) finds the machine; other credentials for a remote address do
 * not, while a local address always gives the local machine. A machine that getOrCreate builds is
 * kept.
 */
class WizardMachinesTest {

	@Test
	void machineIsFoundByEqualCredentials() {
		final WizardMachines machines = new InstallWizard().getMachines();
		final Machine registered = machines.getLocal();
		machines.set(new SystemCredentials("hana.example.test", "root", "Secret1"), registered);

		assertSame(registered, machines.get(new SystemCredentials("hana.example.test", "root", "Secret1")).get());
		assertFalse(machines.get(new SystemCredentials("hana.example.test", "root", "Other1")).isPresent());
		// The loopback address gives the local machine with any user and password.
		assertSame(machines.getLocal(), machines.get(new SystemCredentials("127.0.0.1", "any", "any")).get());

		// The first getOrCreate builds through its function. The second passes a function
		// returning null, so getting the same machine back shows it came from the store, not from
		// the function.
		final Machine created = machines.getOrCreate(new SystemCredentials("hana2.example.test", "root", "Secret1"), cred -> registered);
		assertSame(created, machines.getOrCreate(new SystemCredentials("hana2.example.test", "root", "Secret1"), cred -> null));
	}
}
