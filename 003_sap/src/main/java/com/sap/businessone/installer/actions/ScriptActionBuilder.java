package com.sap.businessone.installer.actions;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.function.BiConsumer;

/**
 * Builder class for a {@code ScriptAction} that allows to optionally set runOnce
 * and add variable setup.
 * <p/>
 * Creates the action by calling {@code create()} method.
 *
 */
public final class ScriptActionBuilder {

    private final String script;
    private boolean runOnce;
    private BiConsumer<ShellScript, Feature> variableSetup;

    /**
     * Creates the builder.
     *
     * @param scriptPath Path to the script to execute.
     */
    public ScriptActionBuilder(String scriptPath) {
        this.script = scriptPath;
        // Unlike the action constructors, the builder defaults to running on every execute.
        this.runOnce = false;
        this.variableSetup = (shellScript, feature) -> {
        };
    }

    /**
     * Set 'run once' on the action.
     */
    public ScriptActionBuilder runOnlyOnce() {
        this.runOnce = true;
        return this;
    }

    /**
     * Set variables that are substituted in the script.
     *
     * @param block Code block for the variable setup.
     */
    public ScriptActionBuilder withVariables(BiConsumer<ShellScript, Feature> block) {
        // andThen chains blocks in call order, so each call adds to the earlier setup instead of
        // replacing it.
        this.variableSetup = this.variableSetup.andThen(block);
        return this;
    }

    /**
     * Creates an action with the given parameters.
     * 
     * @return Script action.
     */
    public ScriptAction create() {
        // Each create() returns a new action holding the setup chained so far. Later withVariables
        // calls do not reach actions already created.
        ScriptAction action = new SimpleScriptAction(script, runOnce);
        action.setVariables(variableSetup);
        return action;
    }

    /**
     * A script action that does nothing additionally before running the scripts.
     */
    final static class SimpleScriptAction extends ScriptAction {
        SimpleScriptAction(String scriptPath, boolean runOnlyOnce) {
            super(scriptPath, runOnlyOnce);
        }

        @Override
        protected void beforeExecute(WizardContext context, ShellScript script, Feature feature) {
            // nothing to do before the script runs
        }
    }
}
