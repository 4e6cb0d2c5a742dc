/*
 * Machine for the Linux host the installer runs on. A LocalLinuxShellAccess bound to this machine
 * backs the system, filesystem, tool and software access objects, all created once in the
 * constructor. connect reads the HANA client path from the wizard's parameters and hands out
 * HanaDatabaseAccess objects through a cache keyed by DatabaseConnection. The class is not final,
 * but its overrides are, so a subclass can add members without changing how access is provided.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.HanaDatabaseAccess;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.filesystem.LocalLinuxFilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.local.LocalLinuxShellAccess;
import com.sap.businessone.installer.machine.access.software.LinuxSoftwareAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.system.LinuxSystemAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.tools.LinuxToolAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.utils.Cache;
import com.sap.businessone.installer.wizard.InstallWizard;

public class LocalLinuxMachine extends AbstractMachine
{
	private final ShellAccess shell;
	private final FilesystemAccess filesystem;
	private final SystemAccess system;
	private final ToolAccess tools;
	private final SoftwareAccess software;

	/**
	 * Holds the HanaDatabaseAccess objects created by connect, keyed by the connection passed in;
	 * no entry is removed in this class.
	 */
	private final Cache<DatabaseConnection, DatabaseAccess> databaseCache;

	public LocalLinuxMachine(final InstallWizard wizard)
	{
		super(wizard);

		// The shell gets this machine as its context, and every other access object below is
		// layered on that one shell.
		this.shell = new LocalLinuxShellAccess(this);
		this.system = new LinuxSystemAccess(this.shell);
		this.filesystem = new LocalLinuxFilesystemAccess(this.shell);
		this.tools = new LinuxToolAccess(this.shell);
		this.software = new LinuxSoftwareAccess(this.shell);

		this.databaseCache = new Cache<>();
	}

	@Override
	public final ShellAccess accessShell()
	{
		return this.shell;
	}

	@Override
	public final FilesystemAccess accessFilesystem()
	{
		return this.filesystem;
	}

	@Override
	public final SystemAccess accessSystem()
	{
		return this.system;
	}

	@Override
	public final ToolAccess accessTools()
	{
		return this.tools;
	}

	@Override
	public final SoftwareAccess accessSoftware()
	{
		return this.software;
	}

	@Override
	public final DatabaseAccess connect(final DatabaseConnection connection)
	{
		// Read on every call, before the cache is consulted; the lambda captures it, so any new
		// HanaDatabaseAccess is built with the client path current at that call.
		final String client = this.getWizard().configuration().parameters().getValue(Parameter.HanaClient64Path);

		// The supplier only runs when the cache decides to create an entry, so a later change to
		// the client path does not alter an access object that already exists.
		return this.databaseCache.getOrUpdate(connection, () -> new HanaDatabaseAccess(this.shell, client, connection));
	}
}
