/*
 * Linux machine whose commands go through an SLDAgentLinuxShellAccess created from a
 * LandscapeDesignerInterface and a hostname. That one shell backs the system, filesystem, tool and
 * software access objects, all built once in the constructor. connect keeps the Machine default
 * and throws UnsupportedOperationException.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.filesystem.LocalLinuxFilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.remote.SLDAgentLinuxShellAccess;
import com.sap.businessone.installer.machine.access.software.LinuxSoftwareAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.system.LinuxSystemAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.tools.LinuxToolAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

public class SLDAgentLinuxMachine extends AbstractMachine
{
	private final ShellAccess shell;
	private final FilesystemAccess filesystem;
	private final SystemAccess system;
	private final ToolAccess tools;
	private final SoftwareAccess software;

	public SLDAgentLinuxMachine(final InstallWizard wizard, final LandscapeDesignerInterface designer, final String hostname)
	{
		super(wizard);

		// Unlike the local machines, this shell is not given this machine; the wizard is only kept
		// in the base class.
		this.shell = new SLDAgentLinuxShellAccess(designer, hostname);
		this.system = new LinuxSystemAccess(this.shell);
		// The local filesystem class is used here, but it is given the agent shell rather than a
		// local one.
		this.filesystem = new LocalLinuxFilesystemAccess(this.shell);
		this.tools = new LinuxToolAccess(this.shell);
		this.software = new LinuxSoftwareAccess(this.shell);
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
