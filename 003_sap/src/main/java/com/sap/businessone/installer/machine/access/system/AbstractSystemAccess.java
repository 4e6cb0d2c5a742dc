/*
 * Holds the OS-independent parts of SystemAccess: the fixed local OS, a guess at a remote OS from
 * a ping TTL, and the test of whether an address belongs to this machine. Subclasses supply
 * getTTL, ping and getIpAddresses, which these methods build on.
 */
package com.sap.businessone.installer.machine.access.system;

import com.sap.businessone.installer.utils.Cache;

import java.util.Objects;
import java.util.Optional;

abstract class AbstractSystemAccess implements SystemAccess {

    private final OS operatingSystem;

    /**
     * Keyed by the trimmed address, so each address is resolved and compared only once while it
     * stays cached.
     */
    private final Cache<String, Boolean> cacheLocalAddress = new Cache<>();

    AbstractSystemAccess(OS os)
    {
        operatingSystem = Objects.requireNonNull(os);
    }

    @Override
    public final boolean hasOperatingSystem(OS value) {
        return Objects.equals(operatingSystem, value);
    }

    @Override
    public final OS getOperatingSystem() {
        return operatingSystem;
    }

    @Override
    public OS getOperatingSystem(String address) {
        // The TTL is banded: e.g. 57 gives Linux and 117 gives Windows, while 0, a missing reply
        // or anything above 128 gives Unknown.
        int ttl = getTTL(address).orElse(0);

        if (ttl <= 0)
            return OS.Unknown;

        if (ttl <= 64)
            return OS.Linux;

        if (ttl <= 128)
            return OS.Windows;

        return OS.Unknown;
    }

    protected abstract Optional<Integer> getTTL(String address);

    @Override
    public final String getIpAddress() {
        return getIpAddresses().stream().findFirst().orElse("");
    }

    @Override
    public final boolean isAddressLocal(String address) {

        if (address.isEmpty()) return false;

        // Trims and recurses, so " host" and "host" share one cache entry.
        if (!address.trim().equals(address)) return isAddressLocal(address.trim());

        return cacheLocalAddress.getOrUpdate(address, () -> isAddressLocalImpl(address));
    }

    private boolean isAddressLocalImpl(String address) {
        String addr = address;

        // A name is resolved through ping to a dotted IPv4 address and checked again; a name that
        // cannot be resolved is not local.
        boolean isHostAddress = addr.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");

        if (!isHostAddress) {
            Optional<String> resolved = ping(addr);
            return resolved.isPresent() && isAddressLocalImpl(resolved.get());
        }

        return addr.matches("127\\.0+\\.0+\\.\\d+") ||
                getIpAddresses().contains(addr);
    }

    @Override
    public boolean isAddressRemote(String address) {

        // An empty address is neither local nor remote.
        if (address.isEmpty()) return false;

        if (!address.trim().equals(address)) return isAddressRemote(address.trim());

        return !isAddressLocal(address);
    }
}
