/*
 * Lets a button fill a text field with a file path: each action shows the file chooser's open
 * dialog and copies the absolute path of the chosen file into the field.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.listener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public final class FileSelectionListener implements ActionListener {

    private final JFileChooser fileChooser;
    private final JTextField   textField;

    public FileSelectionListener( JFileChooser fileChooser, JTextField textField ) {

        this.fileChooser = fileChooser;
        this.textField   = textField;
    }

    @Override
    public void actionPerformed( ActionEvent event ) {

        // The event source is cast to JComponent to parent the dialog, so the listener must sit on
        // a Swing component; cancelling or closing the dialog leaves the field's text unchanged.
        int result = fileChooser.showOpenDialog( (JComponent)event.getSource() );
        if ( result == JFileChooser.APPROVE_OPTION ) {
            textField.setText( fileChooser.getSelectedFile().getAbsolutePath() );
        }
    }

}
