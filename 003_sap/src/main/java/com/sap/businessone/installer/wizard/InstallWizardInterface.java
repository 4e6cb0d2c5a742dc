/*
 * Declares the single entry point through which a landscape designer starts a wizard run with an
 * execution and landscape data.
 */
package com.sap.businessone.installer.wizard;

import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

public interface InstallWizardInterface {

  void run(LandscapeDesignerInterface designer, ILandscapeExecution execution, LandscapeData data);
}
