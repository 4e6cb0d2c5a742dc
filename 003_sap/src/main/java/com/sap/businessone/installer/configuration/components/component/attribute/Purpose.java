/*
 * Kinds of operation a run may carry out; isRollback is true for the three rollback kinds and
 * false for every other value, NOTHING and REINSTALL included.
 */
package com.sap.businessone.installer.configuration.components.component.attribute;

public enum Purpose
{
    NOTHING,
    INSTALL,
    REINSTALL,
    UNINSTALL,
    UPGRADE,
    RECONFIGURE,
    VERIFY,
    INSTALL_ROLLBACK,
    UPGRADE_ROLLBACK,
    RECONFIGURE_ROLLBACK;

    public boolean isRollback()
    {
        switch(this)
        {
        case INSTALL_ROLLBACK:
        case UPGRADE_ROLLBACK:
        case RECONFIGURE_ROLLBACK:
            return true;

        default:
            return false;
        }
    }
}
