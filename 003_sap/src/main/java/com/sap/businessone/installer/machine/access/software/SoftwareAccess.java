/*
 * Contract for reading package facts on a machine: the installation folder, the installed versions
 * and the size of a product or feature, with Linux and Windows implementations.
 */
package com.sap.businessone.installer.machine.access.software;

import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.machine.Machine;

import java.util.List;

public interface SoftwareAccess extends Machine.MachineAccess {

    String findInstallationFolder(String id);

    List<Version> readVersions(String id);

    long readSize(String productId, String featureId);
}
