/*
 * Unmounts and remounts the working share, software and log repositories under /mnt on the
 * wizard's machine, for web-mode installations with a Linux remote. onProcessData first clears
 * each share by unmounting whatever is mounted at its mount point and blanking its access path. It
 * then mounts each share and records the mount point as its new access path. A failed mount throws
 * IllegalStateException, which onProcessData catches and queues in a validator, so the error
 * appears only when the step is validated; onInitialize empties that queue.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.RepositoryManager.ShareType;
import com.sap.businessone.installer.utils.SharedFolder;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineType;

/**
 * This step mounts the shared repositories.
 */
public final class SharePreparationLinuxStep
    extends DefaultInstallWizardStep
{
    /**
     * Filled by onProcessData and read during validation.
     */
    private final StepErrorValidator stepErrorValidator = new StepErrorValidator();

    public SharePreparationLinuxStep(final InstallWizard wizard)
    {
        super(wizard, "bootstrap-prepare-share-linux");
        setRequirement(Requirements.all
            (   WizardRequirement.allowing(WizardPurpose.INSTALLATION)
            ,   WizardRequirement.allowing(WizardMode.WEB)
            ,   ParameterRequirement.allowingValue(BootstrapRemoteMachineType, "Linux")
            ));

        addValidator(stepErrorValidator);
    }

   @Override
   protected void onInitialize()
   {
       // Errors from an earlier pass are dropped, so they cannot fail a new attempt.
       stepErrorValidator.clear();
   }

    @Override
    protected void onProcessData()
    {
        // The first failure ends the whole sequence; shares after it are neither cleared nor
        // mounted.
        try
        {
            // Unmount existing mounts, then mount the shares again.
            updateShare(ShareType.WORKING_SHARE);
            updateShare(ShareType.SOFTWARE);
            updateShare(ShareType.LOGS);

            mountShare(ShareType.WORKING_SHARE);
            mountShare(ShareType.SOFTWARE);
            mountShare(ShareType.LOGS);
        }
        catch (final IllegalStateException ex)
        {
            stepErrorValidator.add(ex.getMessage());
        }
    }

    private void updateShare(final ShareType type)
    {
        final RepositoryManager manager = wizard.getRepositoryManager();
        final ShellAccess shell = wizard.getMachine().accessShell();

        final SharedFolder share = manager.getSharedFolder(type);
        // The mount point is /mnt/ plus the host alias, so the alias repo gives /mnt/repo;
        // mountShare builds the same path.
        final String mountPoint = "/mnt/" + share.getHostAlias();
        // umount runs once per entry found, always on the mount point and not on the listed
        // source.
        findMountSources(shell, mountPoint)
            .forEach(source -> umount(shell, mountPoint));

        // An empty access path is what lets mountShare go on to mount this share.
        manager.setAccessPath(type, "");
    }

    private void mountShare(final ShareType type)
    {
        final RepositoryManager manager = wizard.getRepositoryManager();
        // A share whose access path is already set is left as it is.
        if (!manager.getAccessPath(type).isEmpty())
            return;

        final ShellAccess shell = wizard.getMachine().accessShell();
        final SystemAccess system = wizard.getMachine().accessSystem();

        final SharedFolder share = manager.getSharedFolder(type);
        final String mountPoint = "/mnt/" + share.getHostAlias();
        // The directory is created first; mkdir's return value is not used, so only the mount
        // result decides success.
        shell.execute("mkdir", mountPoint);
        if (system.mount(share, mountPoint))
            manager.setAccessPath(share, mountPoint);
        else
        {
            final TString errorMsg = Translation.of("validation.mount.repository.invalid");
            // The share type is formatted into the message, which later becomes the validation
            // error.
            throw new IllegalStateException(errorMsg.format(type));
        }
    }

    private static List<String> findMountSources(ShellAccess shell, String path)
    {
        // Quote the path for the shell so it is passed to grep as a single literal argument
        final String quotedPath = "'" + path.replace("'", "'\\''") + "'";
        final ReturnValue result = shell.execute("/bin/bash", "-c", "mount | grep " + quotedPath + " | awk '{ print $1 }'");

        // The output is used only when the command returns 0; otherwise the data is empty.
        String data = result.hasCode(0)
            ? result.getOutput().trim()
            : ""
            ;
        // Each output line becomes one entry; empty data still splits into a single empty entry.
        return Arrays.asList(data.split("\n"));
    }

    private static void umount(ShellAccess shell, String path)
    {
        shell.execute("umount", path);
    }

    static final class StepErrorValidator
        extends DefaultValidator
    {
        /**
         * Stores suppliers rather than exceptions, so each validation throws a newly created
         * exception.
         */
        private final Deque<Supplier<ValidationException>> errors = new LinkedList<>();

        void clear()
        {
            errors.clear();
        }

        void add(final String message)
        {
            errors.add(() -> new ValidationException(message));
        }

        @Override
        protected void onValidate(final WizardContext context)
            throws ValidationException
        {
            // Only the first queued error is reported.
            if (!errors.isEmpty())
                throw errors.getFirst().get();
        }
    }
}
