/*
 * Collects the user, password and optional certificate settings for a remote Windows machine,
 * checks them, and makes that machine the wizard's target. The step runs only for web-mode
 * installations whose remote machine type parameter is "Windows". Its web panel writes the entered
 * values into the configuration parameters, and onProcessData builds a remote machine from those
 * parameters. The nested validator checks that the required values are present and probes the
 * context's target machine with a shell command. Local repository access paths are captured on the
 * first initialization and written back on every later one.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.ImpacketWindowsMachine;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.PAExecWindowsMachine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.system.SystemAccess.OS;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.RepositoryManager.ShareType;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebCheckBox;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebPassword;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachinePassword;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineSSL;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineSSLCAFile;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineSSLCommonName;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineType;
import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRemoteMachineUser;
import static com.sap.businessone.installer.configuration.parameters.Parameter.InstallationFolder;
import static com.sap.businessone.installer.configuration.parameters.Parameter.InstallationPropertiesFile;

/**
 * This step collects information about network credentials of the remote computer.
 */
public final class CredentialsWindowsStep extends DefaultInstallWizardStep
{
    /**
     * Access paths of the working share, software and log repositories, saved on the first
     * onInitialize; an empty map means nothing has been saved yet.
     */
    private final Map<ShareType, String> localRepositories = new HashMap<>();

    public CredentialsWindowsStep(final InstallWizard wizard)
    {
        super(wizard, "bootstrap-credentials-windows");
        // All three conditions must hold: installation purpose, web mode, and a remote machine
        // type of exactly "Windows".
        setRequirement( Requirements.all
            (   WizardRequirement.allowing(WizardPurpose.INSTALLATION)
            ,   WizardRequirement.allowing(WizardMode.WEB)
            ,   ParameterRequirement.allowingValue(BootstrapRemoteMachineType, "Windows")
            ));

        // Passed as a supplier, so no panel is created while the step is constructed.
        setCollector(WizardMode.WEB, () -> new CredentialsWindowsPanel(wizard));

        addValidator(new WindowsCredentialsValidator());
    }

    @Override
    protected void onInitialize()
    {
        final RepositoryManager manager = wizard.getRepositoryManager();

        // The first call fills the map; every later call writes the saved paths back to the
        // manager, undoing any access path changes made since then.
        if (localRepositories.isEmpty())
        {
            // Save current paths that are pointing to local repositories
            Stream.of(ShareType.WORKING_SHARE, ShareType.SOFTWARE, ShareType.LOGS).forEach
                (type -> localRepositories.put(type, manager.getAccessPath(type)));
        }
        else
        {
            // Restore the paths for local repositories
            Stream.of(ShareType.WORKING_SHARE, ShareType.SOFTWARE, ShareType.LOGS).forEach
                (type -> manager.setAccessPath(type, localRepositories.get(type)));
        }
    }

    @Override
    protected void onProcessData()
    {
        // Replaces the target machine with one built from the current parameter values, so panel
        // edits take effect each time data is processed.
        wizard.getMachines().setTarget( CredentialsWindowsStep.createRemoteMachine(wizard, wizard.configuration().parameters()));
        // The feature selection on the configuration root is cleared after the target changes.
        wizard.configuration().features().getRoot().resetSelection();
    }

    @Override
    protected void afterValidate()
    {
        // These fixed values are written only after validation: the properties file name and an
        // installation folder under Program Files (x86).
        wizard.configuration().parameters().setValue(InstallationPropertiesFile, ".installer.properties");
        wizard.configuration().parameters().setValue(InstallationFolder, "c:\\Program Files (x86)\\SAP");
    }

    /**
     * Builds the credentials from the address, user and password parameters. The common name and
     * CA file are added only when the SSL parameter reads as true, and the CA file may be empty
     * because the panel and validator ask for it only on Linux hosts. The machine class depends on
     * the operating system of the host running the wizard, not of the remote machine.
     */
    private static Machine createRemoteMachine(final InstallWizard wizard, final ParameterAccess parameters)
    {
        final SystemCredentials credentials = new SystemCredentials
        (   parameters.getValue(BootstrapRemoteMachineAddress)
        ,   parameters.getValue(BootstrapRemoteMachineUser)
        ,   parameters.getValue(BootstrapRemoteMachinePassword)
        );
        if (parameters.asBoolean(BootstrapRemoteMachineSSL))
        {
            credentials.enableSSL
            (   parameters.getValue(BootstrapRemoteMachineSSLCommonName)
            ,   parameters.getValue(BootstrapRemoteMachineSSLCAFile)
            );
        }

        return InstallerUtils.isOs(OS.Windows)
            // PAExec when the wizard runs on Windows, Impacket otherwise
            ? new PAExecWindowsMachine(wizard, credentials)
            : new ImpacketWindowsMachine(wizard, credentials)
            ;
    }

    /**
     * Combines presence checks for user and password, a certificate check, and the connection
     * probe in onValidate.
     */
    static final class WindowsCredentialsValidator
        extends DefaultValidator
    {
        private static final TString MSG_PASSWORD_EMPTY         = Translation.of("validation.bootstrap.credentials.password.empty");
        private static final TString MSG_USER_EMPTY             = Translation.of("validation.bootstrap.credentials.user.empty");
        private static final TString MSG_CERT_NAME_EMPTY        = Translation.of("validation.bootstrap.security.certificate.name.empty");
        private static final TString MSG_CERT_PATH_EMPTY        = Translation.of("validation.bootstrap.security.certificate.path.empty");

        WindowsCredentialsValidator()
        {
            // An empty user and an empty password each fail with their own message.
            addValidator(ParameterValidator.expectingAnyValue(BootstrapRemoteMachineUser, MSG_USER_EMPTY));
            addValidator(ParameterValidator.expectingAnyValue(BootstrapRemoteMachinePassword, MSG_PASSWORD_EMPTY));
            // Takes effect only when SSL is enabled; see its requirement.
            addValidator(new CertificateValidator());
         }

        @Override
        protected void onValidate(final WizardContext context)
            throws ValidationException
        {
            // Runs "cd" on the target machine's shell as a probe; the return code selects the
            // message the user sees.
            final ShellAccess shell = context.targetMachine().accessShell();

            // Probe the connection and map the shell's return code to a validation message
            final ReturnValue result = shell.execute("cd");
            switch (result.getCode())
            {
                // Only code 0 passes, and it leaves the shell connected; every other branch
                // disconnects the shell before throwing.
                case 0:
                    break;
                case 12:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.security.certificate.unusable"));
                case 13:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.security.certificate.unsigned"));
                case 14:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.connection.paexec.failed"));
                case 15:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.credentials.incorrect"));
                case 16:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.connection.limit.reached"));
                case 19:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.security.certificate.incomplete"));
                // Any code not listed, such as 1, gets the same message as code 14.
                default:
                    shell.disconnect();
                    throw new ValidationException(Translation.of("validation.bootstrap.connection.paexec.failed"));
            }
        }

        /**
         * Applies only when the SSL parameter equals "true", the form Boolean.toString produces,
         * so the certificate fields go unchecked while SSL is off.
         */
        static final class CertificateValidator
            extends DefaultValidator
        {
            CertificateValidator()
            {
                addRequirement(ParameterRequirement.allowingValue(BootstrapRemoteMachineSSL, Boolean.toString(true)));
            }

            @Override
            protected void onValidate(final WizardContext context)
                throws ValidationException
            {
                final ParameterAccess parameters = context.parameters();

                // A common name is always required once SSL is on.
                if (parameters.isEmpty(BootstrapRemoteMachineSSLCommonName))
                    throw new ValidationException(MSG_CERT_NAME_EMPTY);

                // The CA file is required only when the wizard host runs Linux, which matches the
                // panel showing that field only there.
                if (parameters.isEmpty(BootstrapRemoteMachineSSLCAFile) && InstallerUtils.isOs(OS.Linux))
                    throw new ValidationException(MSG_CERT_PATH_EMPTY);
            }
        }
    }

    /**
     * Web form with user, password, SSL option and certificate fields; the checkbox toggles the
     * certificate rows, and collectData copies every field into the parameters.
     */
    static final class CredentialsWindowsPanel
        extends AbstractWebPanel
    {
        private static final TString TXT_TITLE              = Translation.of("Bootstrap.Credentials.windows.title");
        private static final TString TXT_INFO               = Translation.of("Bootstrap.Credentials.windows.info");
        private static final TString TXT_USER_NAME          = Translation.of("Bootstrap.Credentials.windows.user.name");
        private static final TString TXT_USER_PASSWORD      = Translation.of("Bootstrap.Credentials.windows.user.password");
        private static final TString TXT_OPTION_SECURE      = Translation.of("Bootstrap.Credentials.windows.option.secure");
        private static final TString TXT_CERT_NAME          = Translation.of("Bootstrap.Credentials.windows.certificate.name");
        private static final TString TXT_CERT_PATH          = Translation.of("Bootstrap.Credentials.windows.certificate.path");

        private final WebTextbox txtMachineUser;
        private final WebPassword txtMachinePassword;

        private final WebCheckBox chckSecure;
        private final WebLabel    lblCertificateCN;
        private final WebTextbox  txtCertificateCN;
        private final WebLabel    lblCACertFile;
        private final WebTextbox  txtCACertFile;

        CredentialsWindowsPanel(final InstallWizard wizard)
        {
            super(wizard);

            setTitle(TXT_TITLE.toString());

            txtMachineUser = new WebTextbox();
            txtMachineUser.setName("system-user");

            txtMachinePassword = new WebPassword();
            txtMachinePassword.setName("system-password");

            chckSecure = new WebCheckBox(TXT_OPTION_SECURE.toString());
            chckSecure.setName("option-secure");

            lblCertificateCN = new WebLabel(TXT_CERT_NAME);
            txtCertificateCN = new WebTextbox();
            txtCertificateCN.setName("certificate-cn");
            lblCACertFile = new WebLabel(TXT_CERT_PATH);
            txtCACertFile = new WebTextbox();
            txtCACertFile.setName("ca-cert-file");

            // Each click recomputes visibility from the checkbox's current state.
            chckSecure.addClickListener(event -> showCertificateComponents(chckSecure.isSelected()));

            addLayout(new WebTableLayout(2))
                .addEmptyRow()
                .addRow(row -> {
                    // The address is read when the panel is built, so the info text shows the
                    // address known at that moment.
                    final String name = configuration().parameters().getValue(BootstrapRemoteMachineAddress);
                    row.add( new WebLabel(TXT_INFO.format(name)), Integer.MAX_VALUE);
                })
                .addEmptyRow()
                .addRow(row -> {
                        row.add( new WebLabel(TXT_USER_NAME) );
                        row.add( txtMachineUser );
                    })
                .addRow(row -> {
                        row.add( new WebLabel(TXT_USER_PASSWORD) );
                        row.add( txtMachinePassword );
                })
                .addRow(row -> {
                        row.add(chckSecure);})
                .addRow(row -> {
                        row.add(lblCertificateCN);
                        row.add(txtCertificateCN);})
                .addRow(row -> {
                        row.add(lblCACertFile);
                        row.add(txtCACertFile);});

            // The certificate rows start hidden, and no existing parameter values are loaded into
            // the fields.
            showCertificateComponents(false);
        }

        private void showCertificateComponents(final boolean secure)
        {
            // Everything is hidden first, so the CA rows stay hidden on hosts other than Linux,
            // where the branch below never shows them.
            Stream.of(lblCertificateCN, txtCertificateCN, lblCACertFile, txtCACertFile).forEach(cmp -> cmp.setVisible(false));
            lblCertificateCN.setVisible(secure);
            txtCertificateCN.setVisible(secure);
            if (InstallerUtils.isOs(OS.Linux))
            {
                lblCACertFile.setVisible(secure);
                txtCACertFile.setVisible(secure);
            }
        }

        @Override
        public void collectData()
        {
            configuration().parameters( params ->
            {
                // All values are trimmed, including the password; an entry of only spaces becomes
                // empty and then fails the presence check.
                params.setValue(BootstrapRemoteMachineUser, txtMachineUser.getText().trim());
                params.setValue(BootstrapRemoteMachinePassword, txtMachinePassword.getPassword().trim());

                params.setValue(BootstrapRemoteMachineSSL, chckSecure.isSelected());
                // Certificate fields are stored even when SSL is unchecked; createRemoteMachine
                // and the certificate validator read them only when SSL is true.
                params.setValue(BootstrapRemoteMachineSSLCommonName, txtCertificateCN.getText().trim());
                params.setValue(BootstrapRemoteMachineSSLCAFile, txtCACertFile.getText().trim());
            });
        }
    }
}
