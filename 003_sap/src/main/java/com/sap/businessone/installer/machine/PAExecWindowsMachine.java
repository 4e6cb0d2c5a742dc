package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.database.MssqlDatabaseAccess;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.filesystem.RemoteWindowsFilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.remote.RemoteWindowsShellAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.software.WindowsSoftwareAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.system.WindowsSystemAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.machine.access.tools.WindowsToolAccess;
import com.sap.businessone.installer.wizard.InstallWizard;

/**
 * Windows machine that is reached over a remote shell created for a Windows host. Every access
 * object shares that single shell.
 */
public final class PAExecWindowsMachine extends AbstractMachine
{
	private final ShellAccess remoteShell;
	private final FilesystemAccess filesystem;
	private final SystemAccess system;
	private final ToolAccess tools;
	private final SoftwareAccess software;

	public PAExecWindowsMachine(final InstallWizard wizard, final SystemCredentials credentials)
	{
		super(wizard);

		// The shell must be assigned first, because the following accesses are built on it.
		this.remoteShell = RemoteWindowsShellAccess.fromWindows(wizard, wizard.getRepositoryManager(), credentials);
		// System access is given this machine as well.
		this.system = new WindowsSystemAccess(this, this.remoteShell);

		this.filesystem = new RemoteWindowsFilesystemAccess(this.remoteShell);
		this.tools = new WindowsToolAccess(this.remoteShell);
		this.software = new WindowsSoftwareAccess(this.remoteShell);
	}

	@Override
	public ShellAccess accessShell()
	{
		return this.remoteShell;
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

	/**
	 * Creates a new MSSQL access on every call, with nothing cached.
	 */
	@Override
	public DatabaseAccess connect(final DatabaseConnection connection)
	{
		return new MssqlDatabaseAccess(this.remoteShell, connection);
	}
}
