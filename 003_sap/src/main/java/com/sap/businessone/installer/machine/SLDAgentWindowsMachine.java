/*
 * Windows machine whose commands go through an SLDAgentWindowsShellAccess created from a
 * LandscapeDesignerInterface and a hostname. That shell backs the system, filesystem, tool and
 * software access objects, all built once in the constructor. connect keeps the Machine default
 * and throws UnsupportedOperationException.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.filesystem.LocalWindowsFilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.remote.SLDAgentWindowsShellAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.software.WindowsSoftwareAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.system.WindowsSystemAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.machine.access.tools.WindowsToolAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

public class SLDAgentWindowsMachine extends AbstractMachine
{
	private final ShellAccess shell;
	private final FilesystemAccess filesystem;
	private final SystemAccess system;
	private final ToolAccess tools;
	private final SoftwareAccess software;

	public SLDAgentWindowsMachine(final InstallWizard wizard, final LandscapeDesignerInterface designer, final String hostname)
	{
		super(wizard);

		// The shell is built from the designer and hostname only; this machine is not passed to
		// it.
		this.shell = new SLDAgentWindowsShellAccess(designer, hostname);
		// WindowsSystemAccess receives the wizard's machine rather than this one, whereas the
		// other Windows machines pass themselves.
		this.system = new WindowsSystemAccess(wizard.getMachine(), this.shell);
		this.filesystem = new LocalWindowsFilesystemAccess(this.shell);
		this.tools = new WindowsToolAccess(this.shell);
		this.software = new WindowsSoftwareAccess(this.shell);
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
}
