/*
 * Drives an installer run by loading a Configuration, building a WizardNavigator on which that
 * configuration registers its steps, and then advancing the navigator. The configuration comes
 * either from command-line arguments or from landscape data whose configuration name picks a web
 * configuration. Collector handlers are built per wizard mode from registered suppliers on first
 * request and then cached. Navigator, machines and scenario are created lazily. Status codes are
 * stored per identifier and folded into one result, which main turns into the process exit code.
 */
package com.sap.businessone.installer.wizard;

import com.sap.businessone.installer.InstallationScenario;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.configurations.InitialConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebAgentBootstrapConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebAgentStartConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebAgentUninstallConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebAgentUpgradeConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebDatabaseDeployConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebDatabaseUpgradeConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebLinuxConfiguration;
import com.sap.businessone.installer.configuration.configurations.web.WebWindowsConfiguration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.SLDAgentLinuxMachine;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.testing.FailActionTrigger;
import com.sap.businessone.installer.wizard.collector.ICollector;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;
import com.sap.businessone.installer.wizard.collector.gui.web.WebWizardFrame;
import com.sap.businessone.installer.wizard.collector.silent.SilentCollectorHandler;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.navigation.WizardNavigator;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;

public final class InstallWizard implements InstallWizardInterface, LoggingContext {
  private static final WizardLogger LOGGER = LoggerFactory.getLogger(InstallWizard.class);

  public List<AbstractInstallerAction> actionsForTest = new ArrayList<>();
  public List<AbstractInstallerAction> rollbackActionsForTest = new ArrayList<>();

  /**
   * Sorted by identifier, so the status that getStatus picks from several failures depends only on
   * key order, not on the order in which they were reported.
   */
  private final Map<String, ReturnCode> errStatusLog = new TreeMap<>();

  private InstallationScenario scenario;
  private WizardMachines machines;
  private WizardNavigator navigator;
  private Configuration configuration;
  private String wizardLogPath;

  /**
   * Suppliers are only recipes; collectorHandlers holds the instance built from each on first
   * request. Replacing a supplier after its handler was built leaves the cached handler in use.
   */
  private final Map<WizardMode, Supplier<ICollectorHandler<?>>> collectorHandlerSuppliers = new HashMap<>();
  private final Map<WizardMode, ICollectorHandler<?>> collectorHandlers = new HashMap<>();

  private RepositoryManager repositoryManager;

  /**
   * Registers suppliers for NONE, SILENT and GRAPHIC only. WEB gets one in the landscape run
   * method, and CONSOLE has none here; requesting a mode without a supplier makes
   * getCollectorHandler throw NullPointerException.
   */
  public InstallWizard(String logPath) {
    this.wizardLogPath = logPath;

    // default collector handlers
    setCollectorHandler(WizardMode.NONE, SilentCollectorHandler::new);
    setCollectorHandler(WizardMode.SILENT, SilentCollectorHandler::new);
    // The frame is not built here; the lambda defers its creation until the GRAPHIC handler is
    // first requested.
    setCollectorHandler(WizardMode.GRAPHIC, () -> new InstallWizardFrame(this));
  }

  public InstallWizard() {
    this(LoggingContext.DEFAULT.getLogPath());
  }

  /**
   * Unlike loadConfiguration, this sets the configuration without creating a navigator or calling
   * registerSteps; a later navigate() builds a navigator for it without that call.
   */
  public InstallWizard(Configuration configuration, String logPath) {
    this(logPath);
    this.configuration = configuration;
  }

  @Override
  public String getLogPath() {
    return wizardLogPath;
  }

  public WizardContext context() {
    // Builds a new context object on every call.
    return new DefaultWizardContext(this);
  }

  public Configuration configuration() {
    if (this.configuration == null) {
      throw new IllegalStateException("No configuration was loaded!");
    }
    return this.configuration;
  }

  /**
   * The navigator must exist before registerSteps, because the configuration registers its steps
   * on it. Any earlier navigator and its steps are replaced.
   */
  public <T extends Configuration> void loadConfiguration(T cfg) {
    this.configuration = cfg;
    this.navigator = new WizardNavigator(cfg);
    configuration.registerSteps(navigator);
  }

  public ICollectorHandler<? extends ICollector> getCollectorHandler(WizardMode mode) {
    // Builds the handler from the mode's supplier on the first request and returns the same
    // instance afterwards.
    return collectorHandlers.computeIfAbsent(mode, m -> collectorHandlerSuppliers.get(m).get());
  }

  public ICollectorHandler<? extends ICollector> getCollectorHandler() {
    // Requires a loaded configuration; the mode comes from its options.
    return getCollectorHandler(this.configuration().options().wizardMode());
  }

  public void setCollectorHandler(WizardMode mode, Supplier<ICollectorHandler<?>> handler) {
    this.collectorHandlerSuppliers.put(mode, handler);
  }

  /**
   * The last non-NO_ERROR code in identifier order wins. For example, {a: X, b: NO_ERROR, c: Y}
   * gives Y. An empty log gives NO_ERROR.
   */
  public ReturnCode getStatus() {
    ReturnCode result = ReturnCode.NO_ERROR;
    for (ReturnCode status : this.errStatusLog.values()) {
      if (status != ReturnCode.NO_ERROR) {
        result = status;
      }
    }
    return result;
  }

  public void setStatus(String identifier, ReturnCode code) {
    // Reusing an identifier overwrites that identifier's earlier code.
    this.errStatusLog.put(identifier, code);
  }

  @Deprecated
  public WizardNavigator getNavigator() {
    return navigate();
  }

  public WizardNavigator navigate() {
    // If nothing has been loaded yet, the navigator is built with a null configuration.
    if (this.navigator == null) {
      this.navigator = new WizardNavigator(configuration);
    }
    return this.navigator;
  }

  public WizardMachines getMachines() {
    if (this.machines == null) {
      this.machines = new WizardMachines(this);
    }
    return this.machines;
  }

  public Machine getMachine() {
    return getMachines().getTarget();
  }

  /**
   * Only InstallerException is caught; other exceptions propagate out of main.
   */
  public static void main(String[] args) {
    ReturnCode status = ReturnCode.NO_ERROR;

    try {
      InstallWizard wizard = new InstallWizard();
      wizard.run(args);
      status = wizard.getStatus();
    } catch (InstallerException ex) {
      status = ex.getCode();
      System.err.println(ex.getMessage());
      LOGGER.log(LoggingContext.DEFAULT, Level.SEVERE, ex.getMessage());
    }
    // The process exits explicitly only on failure, with the code's numeric value; on success main
    // simply returns.
    if (status != ReturnCode.NO_ERROR) {
      System.exit(status.getCode());
    }
  }

  /**
   * analyzeArguments loads the initial configuration and takes one navigation step;
   * initializeWizard then takes another.
   */
  public void run(String... args) throws InstallerException {
    analyzeArguments(args);
    initializeWizard();
  }

  @Override
  public void run(LandscapeDesignerInterface designer, ILandscapeExecution execution, LandscapeData data) {
    // The WEB handler is built later with this designer. If a WEB handler is already cached, the
    // cached one is still used.
    setCollectorHandler(WizardMode.WEB, () -> new WebWizardFrame(this, designer));

    repositoryManager = designer.getRepositoryManager();

    // No default branch: an unknown name loads nothing. configuration() below then throws
    // IllegalStateException unless a configuration was loaded earlier, in which case that earlier
    // one is reused.
    switch (data.getConfiguration()) {
      case "WebDatabaseConfiguration#Deploy":
        this.loadConfiguration(new WebDatabaseDeployConfiguration(this, execution));
        this.configuration().options().propose(WizardPurpose.INSTALLATION);
        break;

      case "WebDatabaseConfiguration#Upgrade":
        this.loadConfiguration(new WebDatabaseUpgradeConfiguration(this, execution));
        this.configuration().options().propose(WizardPurpose.INSTALLATION);
        break;

      case "WebFeatureConfiguration#LINUX":
        loadConfiguration(new WebLinuxConfiguration(this));
        this.configuration().options().propose(WizardPurpose.INSTALLATION);

        // Only the Linux feature case replaces the target machine, using the first machine in the
        // landscape data, so that list must not be empty.
        getMachines().setTarget(
            new SLDAgentLinuxMachine(
                this,
                designer,
                data.getMachines().get(0).name()
            )
        );

        break;

      case "WebFeatureConfiguration#WINDOWS":
        this.loadConfiguration(new WebWindowsConfiguration(this, execution, data.getComponentMachines()));
        this.configuration().options().propose(WizardPurpose.INSTALLATION);
        break;

      case "WebAgentConfiguration#Bootstrap":
        this.loadConfiguration(new WebAgentBootstrapConfiguration(this, execution, data));
        this.configuration().options().propose(WizardPurpose.INSTALLATION);
        break;

      case "WebAgentConfiguration#Uninstall":
        this.loadConfiguration(new WebAgentUninstallConfiguration(this, execution, designer, data));
        this.configuration().options().propose(WizardPurpose.UNINSTALLATION);
        break;

      case "WebAgentConfiguration#Upgrade":
        this.loadConfiguration(new WebAgentUpgradeConfiguration(this, execution, designer, data));
        this.configuration().options().propose(WizardPurpose.INSTALLATION);
        break;

      case "WebAgentConfiguration#Start":
        this.loadConfiguration(new WebAgentStartConfiguration(this, execution, designer, data));
        this.configuration().options().propose(WizardPurpose.RECONFIGURATION);
        break;
    }
    // Applied after the switch for every case: web mode is proposed and the landscape data is
    // stored in the Landscape parameter before navigation starts.
    this.configuration().options().propose(WizardMode.WEB);
    this.configuration().parameters().marshal(Parameter.Landscape, data);

    initializeWizard();
  }

  public void analyzeArguments(String... args) throws InstallerException {
    // Parses the arguments into the initial configuration, which replaces any configuration set
    // through the constructor.
    loadConfiguration(new InitialConfiguration(this, args));
    navigate().goToNext();
  }

  public void initializeWizard() {
    // getMachine() creates the machine registry on first use, so fail triggers are loaded against
    // the target machine, or the local one when no target is set.
    FailActionTrigger.load(this.configuration(), this.getMachine());
    this.navigate().goToNext();
  }

  /**
   * isActive compares against the mode in the loaded configuration's options, so it throws
   * IllegalStateException when no configuration is loaded.
   */
  public enum WizardMode {
    NONE, GRAPHIC, CONSOLE, WEB, SILENT;

    public boolean isActive(InstallWizard wizard) {
      return this == wizard.configuration().options().wizardMode();
    }

    public boolean isNotActive(InstallWizard wizard) {
      return !isActive(wizard);
    }

    public boolean allowsInteraction() {
      // GRAPHIC, CONSOLE and WEB interact with a user; NONE and SILENT do not.
      return Arrays.asList(GRAPHIC, CONSOLE, WEB).contains(this);
    }
  }

  public enum WizardPurpose {
    NOTHING, INSTALLATION, UNINSTALLATION, RECONFIGURATION, VERIFICATION, INFORMATION, COMPONENT_DETECTION;

		@Deprecated
  	public boolean isSelected(InstallWizard wizard) {
			// Compares against the purpose proposed in the options, for example INSTALLATION for
			// most web configurations.
			return this == wizard.configuration().options().wizardPurpose();
		}

		@Deprecated
		public boolean isNotSelected(InstallWizard wizard) {
			return !isSelected(wizard);
		}
	}

	public InstallationScenario getInstallationScenario() {
		if (scenario == null) {
			scenario = new InstallationScenario(this);
		}
		return scenario;
	}

	public RepositoryManager getRepositoryManager() {
		// Stays null unless the landscape run method has set it from the designer.
		return repositoryManager;
	}
}
