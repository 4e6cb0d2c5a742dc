package com.sap.businessone.installer.wizard;

import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.LocalLinuxMachine;
import com.sap.businessone.installer.machine.LocalWindowsMachine;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.InstallerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public final class WizardMachines {
  private final Machine localMachine;
  private final Map<SystemCredentials, Machine> machines;
  /**
   * A null value means the target is the local machine.
   */
  private Machine machine;

  public WizardMachines(InstallWizard wizard) {
    this.localMachine = InstallerUtils.isOs(SystemAccess.OS.Windows) ? new LocalWindowsMachine(wizard) : new LocalLinuxMachine(wizard);
    this.machines = new HashMap<>();
    set("127.0.0.1", this.localMachine);
  }

  public synchronized Machine getLocal() {
    return this.localMachine;
  }

  public synchronized Machine getTarget() {
    return machine == null ? getLocal() : machine;
  }

  public void setTarget(Machine entry) {
    this.machine = entry;
  }

  public boolean contains(SystemCredentials credentials) {
    return machines.containsKey(credentials);
  }

  public void set(SystemCredentials credentials, Machine entry) {
    machines.put(credentials, entry);
  }

  public void set(String address, Machine entry) {
    machines.put(new SystemCredentials(address, "", ""), entry);
  }

  /**
   * After a local address is stored, the recursive call finds it through contains and returns in
   * one more step.
   */
  public synchronized Optional<Machine> get(SystemCredentials credentials) {
    if (contains(credentials)) {
      return Optional.of(machines.get(credentials));
    } else if (isLocal(credentials)) {
      set(credentials, getLocal());
      return get(credentials);
    }
    return Optional.empty();
  }

  public synchronized Machine getOrCreate(SystemCredentials credentials, Function<SystemCredentials, Machine> createIfAbsent) {
    // get runs first, so a local address reuses the local machine instead of calling the factory.
    return get(credentials).orElseGet(() -> machines.computeIfAbsent(credentials, createIfAbsent));
  }

  public Map<SystemCredentials, Machine> getMachines() {
    // Returns a copy, so changes to it do not affect the registry.
    return new HashMap<>(machines);
  }

  private boolean isLocal(SystemCredentials credentials) {
    return getLocal().accessSystem().isAddressLocal(credentials.getAddress());
  }
}
