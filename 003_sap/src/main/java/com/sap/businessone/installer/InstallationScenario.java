package com.sap.businessone.installer;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.IProgressReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Class for controlling installer actions 
 *
 */
public final class InstallationScenario {
    
    /** List of Demo Databases **/
    public static final String[] DEMODB_LOCALIZATIONS = {
        "AR", "AT", "AU", "BE", "BR", "CA", "CH", "CL", "CN", "CR", "CY", "CZ", "DE", "DK",
        "ES", "FI", "FR", "GB", "GT", "HU", "IL", "IN", "IT", "JP", "KR", "MX", "NL", "NO",
        "PA", "PL", "PT", "RU", "SE", "SG", "SK", "TR", "US", "ZA" };

    /** ALGO type **/
    public static final int DEFAULT_ALGO = 2;
    
    private boolean rollbackNeeded;
    
    /**
     * The TreeMap keeps component names in sorted order; a null key throws NullPointerException.
     */
    private final Map<String, List<CheckResult>> CHECK_RESULTS= new TreeMap<>();
    private InstallWizard wizard;
    
    /**
     * Add verify results to internal collection 
     * @param key - component name
     * @param data - verify result data
     */
    public void addCheckResults(String key, Collection<CheckResult> data) {
        // Results for the same key accumulate across calls rather than replacing earlier ones.
        if (!CHECK_RESULTS.containsKey(key)) {
            CHECK_RESULTS.put(key, new ArrayList<CheckResult>());
        }
        CHECK_RESULTS.get(key).addAll(data);
    }

    /**
     * Return all verify results
     * @return - verify results
     */
    public Map<String, List<CheckResult>> getCheckResults() {
        // A read-only view. The lists inside stay mutable, and later additions show through.
        return Collections.unmodifiableMap(CHECK_RESULTS);
    }
    
    public boolean isRollbackNeeded() {
        return rollbackNeeded;
    }

    public void setRollbackNeeded(boolean value) {
        rollbackNeeded = value;
    }
    
    public InstallationScenario(InstallWizard wizard) {
        this.wizard = wizard;
        this.rollbackNeeded =  false;
    }
    
    /**
     * Process upgrade phase scenarios based on Configuration actions
     * @param reporter - Progress Reporter
     * @param isRollback - rollback upgrade phase
     */
    public void processActions(IProgressReporter reporter, boolean isRollback) {
        // Starts a separate thread and returns at once; progress and completion are signalled
        // through the reporter.
        List<AbstractInstallerAction> actions =
            isRollback
                ? wizard.configuration().features().getRollbackActions()
                : wizard.configuration().features().getRegularActions();
        InstallerThread worker = new InstallerThread(wizard, actions, reporter, isRollback);
        worker.start();
    }

}
