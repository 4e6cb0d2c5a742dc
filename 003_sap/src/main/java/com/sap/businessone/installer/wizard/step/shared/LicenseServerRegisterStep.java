/*
 * Decides how the license feature gets registered with the landscape server during installation.
 * Before initialization the step clears the REGISTERED_SERVER_* properties on the license feature.
 * On initialization it logs on with curl and fetches the LicenseServers feed; the two calls share
 * a cookie file in TEMP_DIR. It parses the XML feed and records the first entry whose Name is a
 * local address. Those properties turn a chosen register action into none when the port matches,
 * or into force-register when it does not. After validation, force-register is stored back as
 * register, and any other action discards the recorded properties.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.LicenseServerRegisterPanel;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This step checks if there are pre-existing license server instances registered on the landscape
 * server. Next it details if a found local instance matches the target service port, adjusting the
 * registration action accordingly.
 * 
 * Only the first license server found on the local machine is taken into account.
 */
public final class LicenseServerRegisterStep extends DefaultInstallWizardStep {
  /**
   * Values of Parameter.LicenseServerAction: the step only runs for register or force-register,
   * and onInitialize may rewrite the value to none.
   */
  private static final String ACTION_NONE = "none";
  private static final String ACTION_REGISTER = "register";
  private static final String ACTION_REGISTER_FORCED = "force-register";

  /**
   * All three requirements must hold: an installation wizard, the license feature with the install
   * purpose, and an action of register or force-register; the validator rejects an empty action.
   */
  public LicenseServerRegisterStep(InstallWizard wizard) {
    super(wizard, "installer-step-license-server-registration");
    setRequirement(
        Requirements.all(
            WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
            new PurposeRequirement(FeatureKey.LICENSE).allowing(Purpose.INSTALL),
            ParameterRequirement.allowingValue(Parameter.LicenseServerAction,
                ACTION_REGISTER, ACTION_REGISTER_FORCED)));
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new LicenseServerRegisterPanel(wizard));
    addValidator(ParameterValidator.expectingAnyValue(Parameter.LicenseServerAction,
        TString.exact("No action was selected!")));
  }

  @Override
  protected void onPreInitialize() {
    // Clearing these before detection means a failed logon or request leaves no stale match result
    // for onInitialize to act on.
    wizard.configuration().features().find(FeatureKey.LICENSE).ifPresent(featureLS -> {
      /*
       * Pre-existing information on SAPLM. Might be redundant, as we will check these during detect
       * phase.
       */
      featureLS.removeProperty("REGISTERED_SERVER_ADDRESS");
      featureLS.removeProperty("REGISTERED_SERVER_PORT");
      featureLS.removeProperty("REGISTERED_SERVER_PORT_MATCH");
    });
  }

  @Override
  protected void onInitialize() {
    // Detection may return early without setting any property; then neither branch below fires and
    // the action stays as chosen.
    detectLicenseServers();

    ParameterAccess parameters = wizard.configuration().parameters();
    Feature featureLS = wizard.configuration().features().find(FeatureKey.LICENSE).get();
    switch (parameters.getValue(Parameter.LicenseServerAction)) {
      case ACTION_REGISTER: // already registered on the matching port: nothing to do
        // The match flag is the boolean stored by detectLicenseServers, e.g. ServicePort 30000
        // against a local entry with Port 30000 gives true, so nothing is registered and the value
        // is marked ASSUMED.
        if (featureLS.hasProperty("REGISTERED_SERVER_PORT_MATCH", true)) {
          parameters.setValue(Parameter.LicenseServerAction, ACTION_NONE);
          parameters.setState(Parameter.LicenseServerAction, Parameter.ParameterState.ASSUMED);
        }
        /*
         * If registered with a different port, force registration.
         */
        if (featureLS.hasProperty("REGISTERED_SERVER_PORT_MATCH", false)) {
          // A local entry on another port, e.g. 40000 against 30000, stores false and switches the
          // action to force-register.
          parameters.setValue(Parameter.LicenseServerAction, ACTION_REGISTER_FORCED);
          parameters.setState(Parameter.LicenseServerAction, Parameter.ParameterState.ASSUMED);
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void afterValidate() {
    // force-register only lives between initialization and validation; the stored value becomes
    // plain register again, and the detected properties stay on the feature in that case only.
    ParameterAccess parameters = wizard.configuration().parameters();
    Feature featureLS = wizard.configuration().features().find(FeatureKey.LICENSE).get();
    switch (parameters.getValue(Parameter.LicenseServerAction)) {
      /*
       * Force register on pre-existing registration.
       */
      case ACTION_REGISTER_FORCED:
        parameters.setValue(Parameter.LicenseServerAction, ACTION_REGISTER);
        break;
      default:
        // For none, or for register with no local match, the detection results are dropped so they
        // do not linger on the feature.
        featureLS.removeProperty("REGISTERED_SERVER_ADDRESS");
        featureLS.removeProperty("REGISTERED_SERVER_PORT");
        featureLS.removeProperty("REGISTERED_SERVER_PORT_MATCH");
        break;
    }
  }

  /**
   * Fetch info on SAPLM instances pre-existing (on the landscape server).
   */
  private void detectLicenseServers() {
    ParameterAccess parameters = wizard.configuration().parameters();
    SystemAccess system = wizard.getMachine().accessSystem();

    // Establish collecting params
    String address = parameters.toString("%s://%s:%s",
        Parameter.LandscapeServerProtocol, Parameter.LandscapeServerAddress,
        Parameter.LandscapeServerPort);
    String user = parameters.getValue(Parameter.SiteUserID);
    String password = parameters.getValue(Parameter.SiteUserPassword);
    // The later request depends on the session cookie written by the logon, so a failed logon ends
    // detection with no properties set.
    if (!doLandscapeLogin(address, user, password)) {
      return;
    }

    // Request LS info
    ReturnValue result = doLandscapeRequest(address);
    // A non-zero curl exit code also ends detection quietly, leaving the action untouched.
    if (!result.hasCode(0)) {
      return;
    }

    // Extract component info
    Feature featureLS = wizard.configuration().features().find(FeatureKey.LICENSE).get();
    // Only the first entry whose Name is reported local is used; further local entries are
    // ignored.
    getLicenseServers(result.getOutput()).stream()
        .filter(entry -> system.isAddressLocal(entry.get("Name"))) // registered on this machine
        .findFirst().ifPresent(entry -> {
          featureLS.setProperty("REGISTERED_SERVER_ADDRESS", entry.get("Name"));
          featureLS.setProperty("REGISTERED_SERVER_PORT", entry.get("Port"));
          // Stores the boolean result of compare, which onInitialize checks against both true and
          // false.
          featureLS.setProperty("REGISTERED_SERVER_PORT_MATCH",
              parameters.compare(Parameter.ServicePort, entry.get("Port")));
        });
  }

  /*
   * Hardcoded usage of CURL.
   */
  private boolean doLandscapeLogin(String address, String user, String password) {
    // The cookie jar path under TEMP_DIR must match the cookie file read in doLandscapeRequest.
    // The credentials are posted as JSON to LogonByNamedUser, and success is judged only by curl's
    // exit code.
    String scswTemp = wizard.getMachine().accessShell().getEnv("TEMP_DIR");
    ShellCommand command = new ShellCommand()
        .addArgument("curl")
        .addArgument("--silent")
        .addArgument("--show-error")
        .addArgument("--cookie-jar", scswTemp + "/cookie.scsw.txt")
        .addArgument("--header", "Content-Type: application/json")
        .addArgument("--data", String.format("{ \"Account\":\"%s\", \"Password\":\"%s\" }",
            escapeJson(user), escapeJson(password)), true)
        .addArgument(address + "/sld/sld0100.svc/LogonByNamedUser");
    ReturnValue result = wizard.getMachine().accessShell().execute(command);
    return result.hasCode(0);
  }

  // escape characters that would break the JSON string literal
  private static String escapeJson(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again: a"b\c becomes a\"b\\c.
    return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /*
   * Hardcoded usage of CURL.
   */
  private ReturnValue doLandscapeRequest(String address) {
    // Reads the session cookie stored by doLandscapeLogin and returns curl's output, which
    // getLicenseServers parses as XML.
    String scswTemp = wizard.getMachine().accessShell().getEnv("TEMP_DIR");
    ShellCommand cmdComponents = new ShellCommand()
        .addArgument("curl")
        .addArgument("--silent")
        .addArgument("--show-error")
        .addArgument("--cookie", scswTemp + "/cookie.scsw.txt")
        .addArgument(address + "/sld/sld0100.svc/LicenseServers");
    return wizard.getMachine().accessShell().execute(cmdComponents);
  }

  /**
   * Adapts a NodeList to a stream and skips text, comment and other non-element nodes.
   */
  private static Stream<Element> elementsOf(NodeList nodes) {
    return IntStream.range(0, nodes.getLength())
        .mapToObj(nodes::item)
        .filter(Element.class::isInstance)
        .map(Element.class::cast);
  }

  /**
   * Parses the license server feed into one map of "d:" properties per entry; entries without
   * any non-empty property are dropped.
   */
  private List<Map<String, String>> getLicenseServers(String data) {
    // A Deque is used so getLast gives the map of the entry currently being filled.
    Deque<Map<String, String>> result = new LinkedList<>();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With DOCTYPE declarations disallowed, a feed carrying one fails with SAXException and
      // yields the empty list.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder parser = factory.newDocumentBuilder();
      InputSource source = new InputSource(new StringReader(data));
      Document document = parser.parse(source);
      // The factory is not namespace aware, so tags are matched by their literal prefixed names
      // such as entry, m:properties and d:Name.
      elementsOf(document.getElementsByTagName("entry")).forEach(entry -> {
        NodeList allProperties = entry.getElementsByTagName("m:properties");
        // The map is added before its properties are read, so the put below lands in this entry
        // through getLast.
        result.add(new HashMap<>());
        elementsOf(allProperties.item(0).getChildNodes()).forEach(property -> {
          String tag = property.getTagName();
          String text = property.getTextContent();
          if (!tag.startsWith("d:")) {
            return; // continue
          }
          if (text == null || text.isEmpty()) {
            return; // continue
          }
          // Strips the two-character prefix: <d:Port>30000</d:Port> stores Port=30000.
          result.getLast().put(tag.substring(2), text);
        });
      });
      // Drops entries whose properties were all empty or not prefixed with d:.
      result.removeIf(Map::isEmpty);
      return new ArrayList<>(result);
    } catch (IOException | SAXException | ParserConfigurationException ex) {
      // Any parse or parser-setup failure is treated as finding no license servers.
      return Collections.emptyList();
    }
  }
}
