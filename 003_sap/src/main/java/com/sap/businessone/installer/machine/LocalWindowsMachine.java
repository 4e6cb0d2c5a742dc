/*
 * Machine for the Windows host the installer runs on. A LocalWindowsShellAccess bound to this
 * machine is built first and passed to the system, filesystem, tool and software access objects,
 * so all their commands run locally through that shell. The accessors return these fixed
 * instances. connect creates a new MssqlDatabaseAccess over the local shell on each call and
 * caches nothing, unlike LocalLinuxMachine.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.MssqlDatabaseAccess;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.filesystem.LocalWindowsFilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.local.LocalWindowsShellAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.software.WindowsSoftwareAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.system.WindowsSystemAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.machine.access.tools.WindowsToolAccess;
import com.sap.businessone.installer.wizard.InstallWizard;

public final class LocalWindowsMachine extends AbstractMachine
{
	private final ShellAccess shell;
	private final FilesystemAccess filesystem;
	private final SystemAccess system;
	private final ToolAccess tools;
	private final SoftwareAccess software;

	public LocalWindowsMachine(final InstallWizard wizard)
	{
		super(wizard);

		this.shell = new LocalWindowsShellAccess(this);
		// WindowsSystemAccess takes this machine as well as the shell; at this point filesystem,
		// tools and software are not yet assigned.
		this.system = new WindowsSystemAccess(this, this.shell);
		this.filesystem = new LocalWindowsFilesystemAccess(this.shell);
		this.tools = new WindowsToolAccess(this.shell);
		this.software = new WindowsSoftwareAccess(this.shell);
	}

	@Override
	public ShellAccess accessShell()
	{
		return this.shell;
	}

	@Override
	public FilesystemAccess accessFilesystem()
	{
		return this.filesystem;
	}

	@Override
	public SystemAccess accessSystem()
	{
		return this.system;
	}

	@Override
	public ToolAccess accessTools()
	{
		return this.tools;
	}

	@Override
	public SoftwareAccess accessSoftware()
	{
		return this.software;
	}

	@Override
	public DatabaseAccess connect(final DatabaseConnection connection)
	{
		// Each call gives a separate MssqlDatabaseAccess, so repeated connects with the same
		// connection do not share state.
		return new MssqlDatabaseAccess(this.shell, connection);
	}
}
