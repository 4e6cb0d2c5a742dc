/*
 * Stores one backup server through an encrypted parameter file in a temporary folder, checks the
 * saved text, then loads it into a second wizard. The second wizard's values can come only from
 * the file.
 */
package com.sap.businessone.installer.configuration.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.businessone.installer.configuration.configurations.DefaultLinuxConfiguration;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.configuration.parameters.xml.DatabaseCredentials;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.wizard.InstallWizard;

/**
 * The stored parameter file of an installation: the backup servers travel as XML in one value.
 * With encryption, operating-system credentials are left out and the database credentials are
 * encrypted one by one, then decrypted when the file is loaded.
 */
class ParameterFileTest {

	/**
	 * An instance field, so JUnit gives every test its own empty folder.
	 */
	@TempDir
	Path dir;

	/**
	 * Both the saving and the loading wizard start from the same default Linux configuration.
	 */
	private static InstallWizard wizard() {
		final InstallWizard wizard = new InstallWizard();
		wizard.loadConfiguration(new DefaultLinuxConfiguration(wizard));
		return wizard;
	}

	@Test
	void encryptedSaveKeepsDatabaseCredentialsAndDropsSystemCredentials() throws Exception {
		final Path file = dir.resolve(".installer.properties");
		final InstallWizard saving = wizard();
		final BackupHanaServer server = new BackupHanaServer(new SystemCredentials("hana1", "root", "OsSecret1"),
				new DatabaseCredentials("30015", "BACKUP", "DbSecret1"));
		// The whole list of servers is marshalled to XML and kept as the value of one parameter.
		saving.configuration().parameters().marshal(Parameter.BackupHanaServers, new BackupHanaServers(Arrays.asList(server)));

		// The third argument is true, and the checks below show that this saves with credentials
		// hidden.
		ParameterFile.create(saving, file.toString(), true).save();

		final String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// Only the address is left inside the system element; its user and password are gone.
		assertTrue(text.contains("<system><address>hana1</address></system>"), text);
		// No password and no database user appears in plain text. The angle brackets make the user
		// check match only a whole element value.
		assertFalse(text.contains("DbSecret1") || text.contains("OsSecret1") || text.contains(">BACKUP<"), text);

		final InstallWizard loading = wizard();
		final ParameterFile stored = ParameterFile.create(loading, file.toString(), true);
		// load reads the file, and updateParameters must follow it, because the assertions read
		// the wizard's parameters, not the file.
		stored.load();
		stored.updateParameters();
		final BackupHanaServer loaded = loading.configuration().parameters()
				.unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class).getServers().get(0);
		// DatabaseCredentials.equals compares port, user and password, so all three must come back
		// decrypted.
		assertEquals(server.getDatabase(), loaded.getDatabase());
		assertEquals("hana1", loaded.getSystem().getAddress());
		// The system user and password were never saved, so they come back null.
		assertNull(loaded.getSystem().getUser());
		assertNull(loaded.getSystem().getPassword());
	}
}
