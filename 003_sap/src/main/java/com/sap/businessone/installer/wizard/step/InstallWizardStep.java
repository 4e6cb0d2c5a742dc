/*
 * Runs one wizard step's fixed lifecycle. The wizard checks requirements, then pre-initializes,
 * then initializes for a mode, which fetches that mode's collector handler, runs the subclass
 * hook, and registers and activates the collector supplied for the mode. It then collects data
 * through that handler, processes it, and validates it with the step's validators. The final
 * lifecycle methods log and call the abstract hooks, so subclasses change behaviour only through
 * those hooks. Validation maps exception types and severities to pass or fail and to reported
 * warnings or errors, and records a status on the wizard.
 */
package com.sap.businessone.installer.wizard.step;

import com.sap.businessone.installer.exceptions.ParameterAssumptionException;
import com.sap.businessone.installer.exceptions.ParameterValidationException;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.MachineDependant;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.collector.ICollector;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.validator.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Common behavior of all steps in an Install Wizard: requirement evaluation,
 * collector registration and activation, data processing and validation.
 * For simple cases, the {@link DefaultInstallWizardStep} class provides
 * empty hook implementations.
 */
public abstract class InstallWizardStep implements Step, MachineDependant {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(InstallWizardStep.class);

    // The reference to the wizard
    protected final InstallWizard wizard;

    /**
     * Built per step from the wizard, and passed to the requirement and to every validator.
     */
    private final WizardContext context;
    
    // The step's identifier
    private final String identifier;

    // Requirement to be met by the InstallWizardStep
    private Requirement requirement;

    // collection of validators tied to the step
    private final List<Validator> validators;
    
    /**
     * Holds one collector supplier per mode. Setting a mode again replaces the earlier supplier.
     */
    private final Map<InstallWizard.WizardMode, Supplier<? extends ICollector>> collectorSuppliers;

    // The collector handler, which interacts with the collectors during the step
    private ICollectorHandler collectorHandler;

    public InstallWizardStep(InstallWizard wizard, final String stepID) {
        super();
        this.wizard = wizard;
        this.context = new DefaultWizardContext(wizard);

        identifier = stepID;
        validators = new ArrayList<>();
        collectorSuppliers = new HashMap<>();
    }

    /**
     * A step with no requirement always applies.
     */
    @Override
    public final boolean evaluateRequirements() {
        LOGGER.fine(context, "Step [" + identifier + "] Evaluating requirements");
        return requirement == null 
        	|| requirement.evaluate(context);
    }

    /**
     * Sets the InstallWizardStep's Requirement.
     *
     * @param req
     *
     * @throws IllegalStateException if a Requirement already set
     * @throws NullPointerException if given null as the Requirement
     */
    protected final void setRequirement(Requirement req) {
        // The requirement can be set only once, and it cannot be null.
        if (requirement != null) {
            throw new IllegalStateException("Requirement for step [" + identifier + "] was already defined!");
        }
        this.requirement = Objects.requireNonNull(req);
    }

    @Override
    public final void preInitialize() {
        LOGGER.fine(context, "<--#@#-->");
        LOGGER.fine(context, "Step [" + identifier + "] Pre-initializing");
        onPreInitialize();
    }

    protected abstract void onPreInitialize();

    /**
     * The handler must be fetched before onInitialize, because registering and activating the
     * collector use it. Subclass setup in onInitialize runs before the collector is registered.
     */
    @Override
    public final void initialize(InstallWizard.WizardMode mode) {
        LOGGER.fine(context, "Step [" + identifier + "] Initializing");
        collectorHandler = wizard.getCollectorHandler(mode);

        onInitialize();

        registerCollector(mode);
        activateCollector(mode);
    }

    protected abstract void onInitialize();

    @Override
    public final void collectData(InstallWizard.WizardMode mode) {
        // Uses the handler assigned in initialize or validateData. It looks up the collector by
        // step id, so the mode argument is not consulted.
        if (collectorHandler.isRegistered(identifier)) {
            LOGGER.fine(context, "Step [" + identifier + "] Collecting data");
            collectorHandler.useCollector(identifier);

        } else {
            LOGGER.fine(context, "Step [" + identifier + "] No collector available for collecting data");
        }
    }

    public final void setCollector(InstallWizard.WizardMode mode, Supplier<ICollector> supplier) {
        collectorSuppliers.put(mode, supplier);
    }

    /**
     * If the handler already holds a collector under this id, it is reused and the supplier is not
     * called. If no supplier exists for the mode, nothing is registered, and activation then logs
     * that no collector is available.
     */
    private void registerCollector(InstallWizard.WizardMode mode) {
        if (collectorHandler.isRegistered(identifier)) {
            return;

        } else if (collectorSuppliers.containsKey(mode)) {
            collectorHandler.registerCollector(identifier, collectorSuppliers.get(mode).get());
        }
    }

    private void activateCollector(InstallWizard.WizardMode mode) {
        if (collectorHandler.isRegistered(identifier)) {
            LOGGER.fine(context, "Step [" + identifier + "] Activating collector");
            collectorHandler.activateCollector(identifier);

        } else {
            LOGGER.fine(context, "Step [" + identifier + "] No collector available for activation");
        }

    }

    /**
     * Processes the data collected for this step.
     */
    @Override
    public final void processData() {
        LOGGER.fine(context, "Step [" + identifier + "] Processing data");
        
        onProcessData();
    }

    protected abstract void onProcessData();

    @Override
    public final boolean validateData(boolean report, boolean collect) {
        LOGGER.fine(context, "Step [" + identifier + "] Validating data");
        
        // Fetches the handler again for the context's current mode, so any problem reported goes
        // to that mode's handler even if initialize used another mode or never ran.
        collectorHandler = wizard.getCollectorHandler(context.options().wizardMode());

        // allMatch stops at the first failing validator. The validators after it are not run and
        // report nothing.
        boolean validData = validators.stream()
                .allMatch(v -> validateData(v, report, collect));
        if (validData) {
            afterValidate();
        }
        
        // The status is recorded whether validation passes or fails. afterValidate runs only when
        // it passes.
        wizard.setStatus(
                "InstallWizardStep:" + identifier + "validateData", 
                validData ? ReturnCode.NO_ERROR : ReturnCode.ERROR_VALIDATION);
        
        return validData;
    }

    /**
     * Returns whether one validator passes. A ParameterAssumptionException fails silently. The
     * other two exception kinds pass only at INFO severity. For example, with report false and
     * collect true, an INFO ValidationException is shown as a warning and passes, while a WARNING
     * one stays silent and fails.
     */
    public final boolean validateData(Validator validator, boolean report, boolean collect) {
    	String name = validator.getClass().getSimpleName();
    	try {
            LOGGER.fine(context, "Step [" + identifier + "][" + name + "]");
            validator.validate(context);
            return true;
        } 
        catch (ParameterAssumptionException ex) {
            LOGGER.fine(context, "Step [" + identifier + "][" + name + "] " + ex.getMessage());
            return false;
        }
        catch (ParameterValidationException ex) {
            LOGGER.fine(context, "Step [" + identifier + "][" + name + "] " + ex.getMessage());
            // A parameter problem is reported only when report is set. Unlike the branch below,
            // collect has no effect here.
            if (report) {
                handleValidationProblem(ex);
            }
            return ex.getSeverity() == ValidationException.Severity.INFO;
        }
        catch (ValidationException ex) {
            LOGGER.fine(context, "Step [" + identifier + "][" + name + "] " + ex.getMessage());
            if(report || ((collect && ex.getSeverity() == ValidationException.Severity.INFO))) {
            	handleValidationProblem(ex);
            }
            return ex.getSeverity() == ValidationException.Severity.INFO;
        }
    }
    
    
    protected abstract void afterValidate();
    

    /**
     * Always reports a warning, whatever the severity. Outside web mode the message is prefixed
     * with the parameter on its own line.
     */
    private void handleValidationProblem(ParameterValidationException ex) {
        switch (context.options().wizardMode()) {
            case WEB:
                collectorHandler.reportWarning(
                		Translation.getString("notification.generic.warning.title"),
                        ex.getMessage());
                break;
            default: // silent, console
                collectorHandler.reportWarning(
                		Translation.getString("notification.generic.warning.title"),
                        String.format("Parameter [%s]%n%s", ex.getParameter(), ex.getMessage()));
                break;
        }
    }

    private void handleValidationProblem(ValidationException ex) {
        // INFO and WARNING are both shown as warnings, and ERROR is shown as an error.
        switch (ex.getSeverity()) {
            case INFO:
            case WARNING:
                collectorHandler.reportWarning(
                		Translation.getString("notification.generic.warning.title"),
                        ex.getMessage());
                break;
            case ERROR:
                collectorHandler.reportError(
                		Translation.getString("notification.generic.error.title"),
                        ex.getMessage());
                break;
        }
    }

    /**
     * Validators run in the order they were added. A null validator is rejected at once.
     */
    protected final void addValidator(Validator validator) {
        this.validators.add(Objects.requireNonNull(validator));
    }

    @Override
    public final Machine getMachine() {
        return wizard.getMachine();
    }
    
    
    /**
     * Steps are equal by id alone, so two different step subclasses with the same id are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof InstallWizardStep)) {
            return false;
        }

        InstallWizardStep that = (InstallWizardStep) obj;
        return Objects.equals(identifier, that.identifier);
    }

    @Override
    public final int hashCode() {
        // Requires a non-null step id.
        return identifier.hashCode();
    }


    @Override
    public final String toString() {
        return identifier;
    }
}
