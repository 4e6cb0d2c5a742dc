/*
 * Shows and drives the progress of the pending installation actions through a graphic, silent or
 * web collector. The step appears only when at least one regular action is to be executed. On
 * initialization it adds the selected SLD feature as a dependency of its childless dependants and
 * records a BoxScenario parameter derived from the wizard purpose and the SLD feature state. The
 * optional landscape execution is passed only to the web collector.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.InstallProgressPanel;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.information.JobProgressWebPanel;
import com.sap.businessone.installer.wizard.collector.silent.SilentInstallationCollector;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.step.landscape.SLDServerStep;
import com.sap.businessone.sld.model.ILandscapeExecution;

public final class InstallProgressStep extends DefaultInstallWizardStep {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(InstallProgressStep.class);

    public InstallProgressStep(final InstallWizard wizard) {
        // Without a landscape execution the web collector receives null; the graphic and silent
        // collectors never take it.
        this(wizard, null);
    }

    public InstallProgressStep(final InstallWizard wizard, final ILandscapeExecution landscapeExecution) {
        super(wizard, "installer-step-progress");

        setRequirement(new InstallProgressRequirement());
        setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new InstallProgressPanel(wizard));
        setCollector(InstallWizard.WizardMode.SILENT, () -> new SilentInstallationCollector(wizard));
        setCollector(InstallWizard.WizardMode.WEB, () -> new JobProgressWebPanel(wizard, landscapeExecution));
    }

    @Override
    protected void onInitialize() {
        final FeatureAccess features = wizard.configuration().features();
        // Only when SLD is found and selected: every SLD dependant with no children gets a
        // dependency on SLD; dependants that have children are left unchanged.
        features.find(FeatureKey.SLD).filter(Feature::isSelected).ifPresent((sld) ->
                features.find(SLDServerStep.SLD_DEPENDANTS).stream().filter(Node::hasNoChildren).forEach(
                        (feature) -> feature.addDependency(sld)));
        // Runs after the dependency wiring; getBoxScenario throws IllegalStateException for any
        // purpose not listed in its switch, stopping initialization.
        wizard.configuration().parameters().setValue(Parameter.BoxScenario, getBoxScenario());
    }

    private String getBoxScenario() {
        final Configuration config = wizard.configuration();
        switch (config.options().wizardPurpose()) {
            case INSTALLATION:
            case VERIFICATION:
                // For installation or verification a selected SLD gives "one"; otherwise a
                // LandscapeServerProtocol compared against "http" or "https" gives "separated",
                // e.g. SLD unselected with "https"; anything else gives "none".
                final boolean selected = config.features().find(FeatureKey.SLD).map(Feature::isSelected).orElse(false);
                if (selected) {
                    return "one";
                } else if (config.parameters().compare(Parameter.LandscapeServerProtocol, "http", "https")) {
                    return "separated";
                }
                return "none";
            case RECONFIGURATION:
            case UNINSTALLATION:
                // Reconfiguration and uninstallation look at whether SLD is installed, not
                // selected: installed gives "one", absent or not installed gives "separated",
                // never "none".
                final boolean installed = config.features().find(FeatureKey.SLD).map(Feature::isInstalled).orElse(false);
                return installed ? "one" : "separated";
            default:
                throw new IllegalStateException("Box Scenario couldn't be determined!");
        }
    }

    /**
     * Counts the regular actions on each evaluation and logs the count at fine level; zero actions
     * skip the step.
     */
    static final class InstallProgressRequirement implements Requirement {

        @Override
        public boolean evaluate(WizardContext context) {
            final int count = context.features().getRegularActions().size();
            LOGGER.fine(context, "There are " + count + " actions to be executed.");
            return count > 0;
        }

    }
}
