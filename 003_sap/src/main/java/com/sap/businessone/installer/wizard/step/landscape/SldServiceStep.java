/*
 * Turns the SLD service url the user enters into separate server address, port and protocol
 * parameters, reads the server type from the target machine, and checks both the location and the
 * login. The wizard calls onInitialize to propose a default url and onProcessData to split the url
 * after input. The two validators then read the parameters that onProcessData wrote, so the
 * location checks depend on that split having matched. The credential check sends the derived
 * address, port and protocol, together with the site user and password, to the machine's login
 * check.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.SldServicePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import lombok.val;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerAddress;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerPort;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerProtocol;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServerType;
import static com.sap.businessone.installer.configuration.parameters.Parameter.LandscapeServiceUrl;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserID;
import static com.sap.businessone.installer.configuration.parameters.Parameter.SiteUserPassword;
import static com.sap.businessone.installer.wizard.requirement.Requirements.all;
import static com.sap.businessone.installer.wizard.requirement.WizardRequirement.allowing;
import static com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator.expectingAnyValue;

public final class SldServiceStep extends DefaultInstallWizardStep {

    /*
     * Patterns that extract the server address and the optional port from an SLD service url
     * (with or without an http:// or https:// prefix). The first matching pattern is used;
     * the further check of the url is left to the validators.
     */
    private static final List<Pattern> URL_PATTERNS = Arrays.asList(
            Pattern.compile("^(|http://|https://)(?<address>[a-zA-z0-9-\\.]+):(?<port>\\d+)/.*$"),
            Pattern.compile("^(|http://|https://)(?<address>[0-9\\.]+):(?<port>\\d+)/.*$"),
            Pattern.compile("^(|http://|https://)(?<address>[a-zA-z0-9-\\.]+)/.*$"),
            Pattern.compile("^(|http://|https://)(?<address>[0-9\\.]+)/.*$")
    );

    /**
     * The step applies only when all three conditions hold: the installation purpose, and the
     * selection and purpose conditions set on the BOD_SLD feature. The location validator is added
     * before the credentials validator.
     */
    public SldServiceStep(InstallWizard wizard) {
        super(wizard, "installer-step-sld-service");
        setRequirement(all(
                allowing(WizardPurpose.INSTALLATION),
                new SelectionRequirement(FeatureKey.BOD_SLD)
                        .allowing(Selection.NONE),
                new PurposeRequirement(FeatureKey.BOD_SLD)
                        .allowing(Purpose.NOTHING)
        ));
        setCollector(WizardMode.GRAPHIC, () -> new SldServicePanel(wizard));
        addValidator(new ServiceLocationValidator());
        addValidator(new ServiceCredentialsValidator());
    }

    @Override
    protected void onInitialize() {
        // The default points at port 8080 on the local host over https, so a user who accepts it
        // gets address localhost, port 8080 and protocol https from onProcessData.
        wizard.configuration().parameters()
                .propose(LandscapeServiceUrl, "https://localhost:8080/sld/sld0100.svc");
    }

    @Override
    protected void onProcessData() {
        val parameters = wizard.configuration().parameters();

        parameters.enableModification(LandscapeServerAddress, LandscapeServerPort);

        val url = parameters.getValue(LandscapeServiceUrl);
        // Each pattern is tried in list order and only the first full match is kept. If none
        // matches, for example a url with no slash after the host, nothing below runs and the
        // derived parameters keep their earlier values.
        URL_PATTERNS.stream()
                .map(x -> x.matcher(url))
                .filter(Matcher::matches)
                .findFirst()
                .ifPresent(matcher -> {
                    val address = getRegexGroup(matcher, "address")
                            .orElse("");
                    val port = getRegexGroup(matcher, "port")
                            .orElse(url.startsWith("https") ? "443" : "80");
                    parameters.setValue(LandscapeServerAddress, address);
                    parameters.setValue(LandscapeServerPort, port);
                    // Any url that does not start with "https", including one with no scheme, is
                    // stored as http.
                    parameters.setValue(LandscapeServerProtocol, url.startsWith("https") ? "https" : "http");
                    // The type read for this address and port is the value that SldTypeValidator
                    // later accepts or rejects.
                    parameters.setValue(LandscapeServerType, getMachine().accessTools()
                            .readSldType(address, port));
                });
    }

    /**
     * Asking a Matcher for a group name its pattern does not define throws
     * IllegalArgumentException. This method maps that case, and a defined group that took no part
     * in the match (null), to an empty Optional.
     */
    private Optional<String> getRegexGroup(Matcher matcher, String group) {
        try {
            return Optional.ofNullable(matcher.group(group));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /**
     * Groups the presence checks for url, address and port with the server type check, so all of
     * them belong to one location validation.
     */
    final static class ServiceLocationValidator extends DefaultValidator {

        private static final TString MSG_URL_EMPTY = Translation.of("validation.sld.service.location.url.empty");
        private static final TString MSG_ADDRESS_EMPTY = Translation.of("validation.sld.location.server.empty");
        private static final TString MSG_PORT_EMPTY = Translation.of("validation.sld.location.port.empty");
        private static final TString MSG_CONNECTION_FAIL = Translation.of("validation.sld.logon.connection.fail");
        private static final TString MSG_TYPE_UNSUPPORTED = Translation.of("validation.sld.type.od.required");

        ServiceLocationValidator() {
            addValidator(expectingAnyValue(LandscapeServiceUrl, MSG_URL_EMPTY));
            addValidator(expectingAnyValue(LandscapeServerAddress, MSG_ADDRESS_EMPTY));
            addValidator(expectingAnyValue(LandscapeServerPort, MSG_PORT_EMPTY));
            addValidator(new SldTypeValidator());
        }

        private static class SldTypeValidator extends DefaultValidator {

            @Override
            protected void onValidate(WizardContext context) throws ValidationException {
                // The value is trimmed before the switch, so surrounding whitespace from the type
                // lookup does not matter. Only "od" passes; "op" is rejected as unsupported, and
                // any other value, such as an empty one, is reported as a failed connection.
                switch (context.parameters().getValue(LandscapeServerType).trim()) {
                    case "od":
                        return;
                    case "op":
                        throw new ValidationException(MSG_TYPE_UNSUPPORTED);
                    default:
                        throw new ValidationException(MSG_CONNECTION_FAIL);
                }
            }
        }
    }

    /**
     * Requires a site user and password, then attempts a login against the SLD server using the
     * address, port and protocol that onProcessData derived from the url.
     */
    final static class ServiceCredentialsValidator extends DefaultValidator {

        private static final TString MSG_USER_EMPTY = Translation.of("validation.sld.service.credentials.user.empty");
        private static final TString MSG_PASSWORD_EMPTY = Translation.of("validation.sld.service.credentials.password.empty");

        ServiceCredentialsValidator() {
            addValidator(expectingAnyValue(SiteUserID, MSG_USER_EMPTY));
            addValidator(expectingAnyValue(SiteUserPassword, MSG_PASSWORD_EMPTY));
        }

        @Override
        protected void onValidate(WizardContext context) throws ValidationException {
            val parameters = context.parameters();

            val address = parameters.getValue(LandscapeServerAddress);
            val port = parameters.getValue(LandscapeServerPort);
            val protocol = parameters.getValue(LandscapeServerProtocol);
            val user = parameters.getValue(SiteUserID);
            val password = parameters.getValue(SiteUserPassword);

            // The arguments go in the order address, port, user, password, protocol. Only a false
            // result is turned into the invalid credentials error.
            if (!context.targetMachine().accessTools().checkSldLogin(address, port, user, password, protocol))
                throw new ValidationException(Translation.getString("validation.sld.logon.credentials.invalid"));
        }
    }
}
