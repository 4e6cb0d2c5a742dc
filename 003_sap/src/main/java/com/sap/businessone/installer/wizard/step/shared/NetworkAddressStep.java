package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.NetworkAddressPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Lets the user choose the local network address. A local, non-loopback database server address
 * is proposed, otherwise the first local IP address.
 */
public class NetworkAddressStep extends DefaultInstallWizardStep {
  /**
   * Shared by both address steps; the empty check is registered as a nested validator, and
   * onValidate holds the resolution checks.
   */
  static final class NetworkAddressValidator extends DefaultValidator {
    private static final TString MSG_ADDRESS_EMPTY =
        Translation.of("NetworkAddress.check.address.empty");
    private static final TString MSG_ADDRESS_INVALID =
        Translation.of("NetworkAddress.check.address.invalid");
    private static final TString MSG_ADDRESS_LOOPBACK =
        Translation.of("NetworkAddress.check.address.loopback");
    private static final TString MSG_ADDRESS_REMOTE =
        Translation.of("NetworkAddress.check.address.remote");

    NetworkAddressValidator() {
      addValidator(ParameterValidator.expectingAnyValue(Parameter.LocalNetworkAddress,
          NetworkAddressValidator.MSG_ADDRESS_EMPTY));
    }

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
      SystemAccess system = context.targetMachine().accessSystem();
      String value = context.parameters().getValue(Parameter.LocalNetworkAddress);
      // ping yields the resolved address, and an empty Optional means the value did not resolve.
      Optional<String> address = system.ping(value);
      // DNS resolution
      if (!address.isPresent()) {
        throw new ValidationException(MSG_ADDRESS_INVALID);
      }
      // loopback address is only reported as information
      if ("127.0.0.1".equals(address.get())) {
        throw new ValidationException(ValidationException.Severity.INFO, MSG_ADDRESS_LOOPBACK);
      }
      // A resolvable address that is not on this machine is an error, with the resolved address
      // inserted into the message.
      if (system.isAddressRemote(address.get())) {
        throw new ValidationException(MSG_ADDRESS_REMOTE.format(address.get()));
      }
    }
  }

  /**
   * Sets no requirement, collector or validator; NetworkAddressReconfigStep supplies its own.
   */
  public NetworkAddressStep(InstallWizard wizard, String stepId) {
    super(wizard, stepId);
  }

  public NetworkAddressStep(InstallWizard wizard) {
    this(wizard, "installer-step-network-address");
    setRequirement(Requirements.all(
        WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
        ParameterRequirement.allowingAnyChange(Parameter.LocalNetworkAddress),
        new PurposeRequirement(FeatureKey.values()).allowing(Purpose.INSTALL)));
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new NetworkAddressPanel(wizard));
    addValidator(new NetworkAddressValidator());
  }

  @Override // final to prevent overriding in inheriting steps
  protected final void onPreInitialize() {
    ParameterAccess parameters = wizard.configuration().parameters();
    if (parameters.hasValue(Parameter.HanaDatabaseServer)) {
      String hana = parameters.getValue(Parameter.HanaDatabaseServer);
      // The comparison ignores case, so LOCALHOST is excluded too, while a host name resolving to
      // a local interface is proposed.
      boolean notLocalhost = Stream.of("localhost", "127.0.0.1").noneMatch(hana::equalsIgnoreCase);
      if (notLocalhost && getMachine().accessSystem().isAddressLocal(hana)) {
        parameters.propose(Parameter.LocalNetworkAddress, hana);
      }
    }
    // propose first local address as default
    List<String> addresses = getMachine().accessSystem().getIpAddresses();
    // An empty string is proposed when the machine reports no addresses.
    String address = addresses.stream().findFirst().orElse("");
    wizard.configuration().parameters().propose(Parameter.LocalNetworkAddress, address);
    // The whole list is stored for the panel's choices, not only the proposed first entry.
    wizard.configuration().parameters().setValue(Parameter.LocalNetworkAddressOptions, addresses);
  }
}
