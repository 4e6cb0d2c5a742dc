/*
 * Contract for a host the installer works on, whether local or remote, Linux or Windows. It hands
 * out one access object per concern (shell, filesystem, system, tools, software) and optionally a
 * database connection. As a LoggingContext it reports the wizard's log path as its own.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.wizard.InstallWizard;

public interface Machine extends LoggingContext
{
	ShellAccess accessShell();

	FilesystemAccess accessFilesystem();

	SystemAccess accessSystem();

	ToolAccess accessTools();

	SoftwareAccess accessSoftware();

	/**
	 * Machines that do not override this throw UnsupportedOperationException here;
	 * RemoteLinuxMachine and both SLD agent machines keep this default.
	 */
	default DatabaseAccess connect(final DatabaseConnection connection)
	{
		throw new UnsupportedOperationException();
	}

	@Deprecated
	InstallWizard getWizard();

	@Override
	default String getLogPath()
	{
		// Relies on getWizard returning a non-null wizard, which AbstractMachine takes from its
		// constructor.
		return this.getWizard().getLogPath();
	}

	interface MachineAccess
	{
	}
}
