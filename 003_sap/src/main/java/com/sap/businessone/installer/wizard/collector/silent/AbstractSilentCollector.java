/*
 * Base for collectors that run without a user interface: each keeps the wizard it serves and adds
 * an activate step next to data collection.
 */
package com.sap.businessone.installer.wizard.collector.silent;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ICollector;

public abstract class AbstractSilentCollector implements ICollector {

    protected final InstallWizard wizard;

    public AbstractSilentCollector(final InstallWizard wizard) {
        this.wizard = wizard;
    }

    public abstract void activate();
}
