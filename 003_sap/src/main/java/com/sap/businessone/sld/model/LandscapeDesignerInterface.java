/*
 * Contract between the landscape designer and its host: running an external program with working
 * directory, environment, arguments and timeout, attaching main and side web panels, posting
 * messages and events, starting and stopping the wizard, pushing JSON updates, and exposing the
 * components and a repository manager.
 */
package com.sap.businessone.sld.model;

import com.google.gson.JsonObject;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.utils.ProcessResult;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.wizard.gui.WebPanel;
import com.sap.businessone.installer.wizard.gui.event.WebEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LandscapeDesignerInterface {
    ProcessResult execute(final String name, final String workingDirectory, final Map<String, String> environment, final List<String> arguments, long timeout);
    
    void setUI(final WebPanel mainPanel, final WebPanel sidePanel);
    
    String getContent();

    void setMessage(final String title, final String message, final String severity);
    
    void setEvent(final WebEvent event);
    
    void startWizard(final LandscapeData data);

    void stopWizard(final String data);
    
    String getWizardLogPath();

    void update(final JsonObject data);

    /**
     * The components are of the Component type defined in ILandscapeExecution.
     */
    Collection<ILandscapeExecution.Component> getComponents();
   
    RepositoryManager getRepositoryManager();
}
