/*
 * Fills a ShellScript with variables read from the wizard Configuration before a Windows install
 * script runs, then passes the same context, script and feature to a subclass hook for extra
 * variables. beforeExecute is final, so every subclass gets the common set first and can only add
 * variables through setExecutionVariables, which runs last.
 */
package com.sap.businessone.installer.actions.windows.script;

import com.sap.businessone.installer.actions.ScriptAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public abstract class WindowsScriptAction extends ScriptAction {

	/**
	 * scriptPath and runOnlyOnce pass unchanged to ScriptAction; each subclass chooses the flag or
	 * lets its caller choose it.
	 */
	public WindowsScriptAction(String scriptPath, boolean runOnlyOnce) {
		super(scriptPath, runOnlyOnce);
	}

	@Override
	protected final void beforeExecute(WizardContext context, ShellScript script, Feature feature) {
		Configuration config = context.configuration();

		// Each setVariable returns the script, which allows the chaining; each call pairs a script
		// variable name with a Parameter looked up in config.
		script.setVariable("SELECTED_FEATURES", config, Parameter.SelectedFeatures)
		      .setVariable("USER_INSTALL_DIR", config, Parameter.InstallationFolder)
		      .setVariable("SERVICE_PORT", config, Parameter.ServicePort)
		      .setVariable("SLD_SERVICE_URL", config, Parameter.LandscapeServiceUrl)
		      .setVariable("SITE_USER_ID", config, Parameter.SiteUserID)
		      .setVariable("SITE_USER_PASSWORD", config, Parameter.SiteUserPassword);

		script.setVariable("MSSQL_SERVER_ADDRESS", config, Parameter.MssqlDatabaseServer)
		      .setVariable("MSSQL_SERVER_TRUSTED_CONNECTION", config, Parameter.MssqlDatabaseTrustedConnection)
		      .setVariable("MSSQL_SERVER_USER", config, Parameter.MssqlDatabaseUserID)
		      .setVariable("MSSQL_SERVER_PASSWORD", config, Parameter.MssqlDatabasePassword);

		// The security certificate calls after this one pass a fourth argument, a single space, to
		// setVariable; the calls above use the three-argument form.
		script.setVariable("CLOUD_UAP_PUBLIC_URL", config, Parameter.CloudUapPublicUrl);

		// Security certificate
		script.setVariable("SECURITY_CERTIFICATE_ACTION", config, Parameter.SldSecurityCertificateAction, " ")
			  .setVariable("SECURITY_CERTIFICATE_FILE", config, Parameter.SldSecurityCertificateFile, " ")
			  .setVariable("SECURITY_CERTIFICATE_PASSWD", config, Parameter.SldSecurityCertificatePassword, " ");

		// Runs after every common variable is set, so the subclass hook receives a script that is
		// already filled.
		setExecutionVariables(context, script, feature);
	}

	/**
	 * Called once per beforeExecute with the same arguments; the subclasses here either add
	 * variables or leave the body empty.
	 */
	protected abstract void setExecutionVariables(WizardContext context, ShellScript script, Feature feature); 
	
}
