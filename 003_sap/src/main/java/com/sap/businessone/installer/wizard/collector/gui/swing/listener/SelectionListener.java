/*
 * Item listener that reacts to a checkbox or radio button changing state, either by running a
 * callback or by toggling whether a group of components is enabled or visible. Factory methods
 * build it in one of two modes. should() only runs a Runnable on selection. The shouldEnable,
 * shouldDisable, shouldShow and shouldHide methods apply one action to every controlled component
 * on selection and the opposite action on deselection.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.listener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public final class SelectionListener implements ItemListener {

    private final List<JComponent>  components;
    private final Consumer<JComponent> actionApply;
    private final Consumer<JComponent> actionRevert;
    /**
     * Runs on every selection before the component actions; it is a no-op in the component modes.
     */
    private final Runnable             actionSelect;

    private SelectionListener( List<JComponent> components, Consumer<JComponent> actionApply, Consumer<JComponent> actionRevert ) {

        this.components = Objects.requireNonNull( components );
        this.actionApply   = actionApply;
        this.actionRevert   = actionRevert;
        this.actionSelect = ( ) -> { };
    }

    private SelectionListener( Runnable actionSelect ) {

        // In the callback mode there are no components, so selection only runs the Runnable and
        // deselection does nothing.
        this.components   = Collections.emptyList();
        this.actionApply  = cmp -> { };
        this.actionRevert = cmp -> { };
        this.actionSelect = actionSelect;
    }

    public static SelectionListener should( Runnable actionOnSelect ) {

        return new SelectionListener( actionOnSelect );
    }

    /**
     * Example: a checkbox given shouldEnable(field) enables field when ticked and disables it
     * again when unticked.
     */
    public static SelectionListener shouldEnable( JComponent... controlled ) {

        return new SelectionListener( Arrays.asList( controlled ), (cmp) -> cmp.setEnabled( true ), (cmp) -> cmp.setEnabled( false ) );
    }

    public static SelectionListener shouldDisable( JComponent... controlled ) {

        return new SelectionListener( Arrays.asList( controlled ), (cmp) -> cmp.setEnabled( false ), (cmp) -> cmp.setEnabled( true ) );
    }

    public static SelectionListener shouldShow( JComponent... controlled ) {

        return new SelectionListener( Arrays.asList( controlled ), (cmp) -> cmp.setVisible( true ), (cmp) -> cmp.setVisible( false ) );
    }

    public static SelectionListener shouldHide( JComponent... controlled ) {

        return new SelectionListener( Arrays.asList( controlled ), (cmp) -> cmp.setVisible( false ), (cmp) -> cmp.setVisible( true ) );
    }

    @Override
    public void itemStateChanged( ItemEvent event ) {

        switch ( event.getStateChange() ) {
            case ItemEvent.SELECTED:
                 actionSelect.run();
                 components.forEach( actionApply );
                 break;
            case ItemEvent.DESELECTED:
                 // do nothing if a radio button becomes deselected. The actions are reverted by another button
                 if ( event.getItemSelectable() instanceof JCheckBox ) {
                   // Reverting happens only for check boxes; in a radio group the newly selected
                   // button's own listener applies its actions instead.
                   components.forEach( actionRevert );
                 }
                 break;
            default:
                 break;
        }
    }

}
