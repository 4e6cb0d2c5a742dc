/*
 * A single repaint callback that web panels hand to their components.
 */
package com.sap.businessone.installer.wizard.gui;

public interface Graphics {

    void repaint();
}
