/*
 * Enables or disables a form component each time it is added to a shown hierarchy, but only while
 * the wizard runs for reconfiguration. In that mode the component starts disabled. It is
 * re-enabled only if its parameter is configurable and, when a required value is given, the
 * component's current text equals that value. Outside reconfiguration the component's enabled
 * state is not touched.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.listener;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public final class ReconfigurationListener implements AncestorListener {

    private final Configuration configuration;
    private final Parameter     parameter;
    /**
     * Value the component must hold to stay editable; null means any value is accepted.
     */
    private final String        modifiableValue;

    public ReconfigurationListener( Configuration configuration, Parameter parameter, String modifiableValue ) {

        this.configuration   = configuration;
        this.parameter       = parameter;
        this.modifiableValue = modifiableValue;
    }

    /**
     * @deprecated Use ReconfigurationListener(Configuration, Parameter, String).
     */
    @Deprecated
    public ReconfigurationListener( InstallWizard installer, Parameter parameter, String modifiableValue ) {

        // The deprecated form only takes the configuration out of the wizard and delegates to the
        // Configuration constructor.
        this( installer.configuration(), parameter, modifiableValue );
    }

    public ReconfigurationListener( Configuration configuration, Parameter parameter ) {

        this( configuration, parameter, null );
    }

    /**
     * @deprecated Use ReconfigurationListener(Configuration, Parameter).
     */
    @Deprecated
    public ReconfigurationListener( InstallWizard installer, Parameter parameter ) {

        this( installer.configuration(), parameter, null );
    }

    @Override
    public void ancestorAdded( AncestorEvent event ) {

        // enable only when reconfiguration
        if ( !configuration.options().is( InstallWizard.WizardPurpose.RECONFIGURATION ) ) {
            return;
        }

        // disable per default
        event.getComponent().setEnabled( false );

        // component is not allowed to be modified
        if ( !configuration.parameters().isConfigurable( parameter ) ) {
            return;
        }

        String value = valueOf( event.getComponent() );
        // Enabled when no value is required or when the text equals it exactly; the null check
        // runs first, so equals is never called on a null value.
        event.getComponent().setEnabled( ( modifiableValue == null ) || modifiableValue.equals( value ) );
    }

    @Override
    public void ancestorRemoved( AncestorEvent event ) {

        // nothing to do
    }

    @Override
    public void ancestorMoved( AncestorEvent event ) {

        // nothing to do
    }

    /**
     * Only text fields yield their text; any other component yields an empty string.
     */
    private static String valueOf( Component component ) {

        if ( component instanceof JTextField ) {
            return ( (JTextField)component ).getText();
        }

        return "";
    }

}
