/*
 * Machine for a Linux host reached through a SecureLinuxShellAccess built from the given
 * credentials. System and software queries run through that remote shell, which accessShell also
 * returns. Tools run on a local Linux shell, and the filesystem uses a RemoteLinuxFilesystemAccess
 * built directly from the credentials rather than from either shell. connect is not overridden, so
 * it throws UnsupportedOperationException.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.access.filesystem.FilesystemAccess;
import com.sap.businessone.installer.machine.access.filesystem.RemoteLinuxFilesystemAccess;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.local.LocalLinuxShellAccess;
import com.sap.businessone.installer.machine.access.shell.remote.SecureLinuxShellAccess;
import com.sap.businessone.installer.machine.access.software.LinuxSoftwareAccess;
import com.sap.businessone.installer.machine.access.software.SoftwareAccess;
import com.sap.businessone.installer.machine.access.system.LinuxSystemAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.machine.access.tools.LinuxToolAccess;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.wizard.InstallWizard;

public final class RemoteLinuxMachine extends AbstractMachine
{
	private final ShellAccess localShell;
	private final ShellAccess remoteShell;
	private final SystemAccess system;
	private final ToolAccess tools;
	private final FilesystemAccess fileSystem;
	private final SoftwareAccess software;

	public RemoteLinuxMachine(final InstallWizard wizard, final SystemCredentials credentials)
	{
		super(wizard);

		// No accessor returns this shell; it exists only to back the tool access below.
		this.localShell = new LocalLinuxShellAccess(this);
		this.remoteShell = new SecureLinuxShellAccess(this, credentials);
		this.system = new LinuxSystemAccess(this.remoteShell);
		// Tools run on the installer's own host, while system and software queries go to the
		// remote target.
		this.tools = new LinuxToolAccess(this.localShell);
		// Built from the credentials alone, so file operations do not pass through the remote
		// shell used for commands.
		this.fileSystem = new RemoteLinuxFilesystemAccess(credentials);
		this.software = new LinuxSoftwareAccess(this.remoteShell);
	}

	@Override
	public ShellAccess accessShell()
	{
		return this.remoteShell;
	}

	@Override
	public FilesystemAccess accessFilesystem()
	{
		return this.fileSystem;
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
}
