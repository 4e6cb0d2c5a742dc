/*
 * Names the steps of each operation (pre, main, post and verify variants) and ties each step to
 * one Purpose, so callers can pick out the steps of one operation with hasPurpose.
 */
package com.sap.businessone.installer.configuration.components.component.attribute;

public enum InstallPhase
{
    UPGRADE_PRE(Purpose.UPGRADE),
    UPGRADE(Purpose.UPGRADE),
    UPGRADE_POST(Purpose.UPGRADE),
    UPGRADE_VERIFY_PRE(Purpose.UPGRADE),
    INSTALL_PRE(Purpose.INSTALL),
    INSTALL(Purpose.INSTALL),
    INSTALL_POST(Purpose.INSTALL),
    INSTALL_VERIFY_PRE(Purpose.INSTALL),
    UNINSTALL_PRE(Purpose.UNINSTALL),
    UNINSTALL(Purpose.UNINSTALL),
    UNINSTALL_POST(Purpose.UNINSTALL),
    UNINSTALL_VERIFY_PRE(Purpose.UNINSTALL),
    INSTALL_ROLLBACK_PRE(Purpose.INSTALL_ROLLBACK),
    INSTALL_ROLLBACK(Purpose.INSTALL_ROLLBACK),
    INSTALL_ROLLBACK_POST(Purpose.INSTALL_ROLLBACK),
    UPGRADE_ROLLBACK_PRE(Purpose.UPGRADE_ROLLBACK),
    UPGRADE_ROLLBACK(Purpose.UPGRADE_ROLLBACK),
    UPGRADE_ROLLBACK_POST(Purpose.UPGRADE_ROLLBACK),
    RECONFIGURE_PRE(Purpose.RECONFIGURE),
    RECONFIGURE(Purpose.RECONFIGURE),
    RECONFIGURE_VERIFY(Purpose.RECONFIGURE),
    /**
     * Reconfigure rollback has its own purpose rather than RECONFIGURE, and no constant maps to
     * NOTHING or REINSTALL, so hasPurpose is false for those two on every phase.
     */
    RECONFIGURE_ROLLBACK(Purpose.RECONFIGURE_ROLLBACK),
    VERIFY( Purpose.VERIFY);

    private Purpose associatedPurpose;

    private InstallPhase(final Purpose aPurpose)
    {
        associatedPurpose = aPurpose;
    }

    public boolean hasPurpose(final Purpose aValue)
    {
        return associatedPurpose == aValue;
    }

}
