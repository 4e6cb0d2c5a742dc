/*
 * Declares what the installer can ask of a machine's operating system: its identity and addresses,
 * network reachability and ports, installed packages, users, shares, memory and disk space. OS
 * lists the systems it tells apart, with Unknown for anything else.
 */
package com.sap.businessone.installer.machine.access.system;

import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.SharedFolder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface SystemAccess extends Machine.MachineAccess {

    enum OS {
        Unknown,
        Windows,
        Linux
    }

    String getHostName();

    List<String> getIpAddresses();

    String getIpAddress();

    Optional<String> ping(String address);

    boolean isAddressLocal(String address);

    boolean isAddressRemote(String address);

    boolean isAddressReachable(String address, String port);

    boolean hasOperatingSystem(OS value);

    OS getOperatingSystem();

    OS getOperatingSystem(String address);

    boolean isPortAvailable(String port);

    /**
     * Always the negation of isPortAvailable, so implementations supply only that one.
     */
    default boolean isPortOccupied(String port) {
        return !isPortAvailable(port);
    }

    boolean isInstalled(String pckgName);

    String readRegistryString(String platform, String path, String key);

    String getTempDir();

    boolean mount(SharedFolder share, String mountPoint);

    void createUser(String name, String password);

    void deleteUser(String name);

    String getDeviceId(String absolutePath);

    long getTotalMemory();

    long getFreeMemory();

    /**
     * In the Linux implementation the map is keyed by filesystem name, with free space in bytes.
     */
    Map<String, Long> getFreeDiskSpace();


}
