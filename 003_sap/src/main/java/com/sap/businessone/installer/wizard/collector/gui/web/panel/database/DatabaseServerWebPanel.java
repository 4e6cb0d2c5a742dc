/*
 * Lets the user pick a database server from the landscape data in the Landscape parameter, fills
 * in the credentials stored for it, and writes them out as either HANA or MSSQL connection
 * parameters. onInitialize copies the server list into servers, offers only the server types
 * present in it, and prefills type, address and credentials from the first server. A server marked
 * as selected narrows both combos to that one server and locks them. The two onUpdate overloads
 * drive the cascade: choosing a type refills the address list and blanks the credentials, and
 * choosing an address copies that server's stored user and password. collectData clears both
 * parameter families, then fills the one that matches the selected type.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel.database;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.DBServerType;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebComboBox;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebPassword;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DatabaseServerWebPanel extends AbstractWebPanel {
    /**
     * A HANA address is read as host:port. For example, "dbhost:30013" gives address "dbhost" and
     * port "30013".
     */
    private static final Pattern PATTERN_HANA_SERVER = Pattern.compile("(?<address>[^:]+):(?<port>\\d+)");

    private static final TString TXT_TITLE = TString.exact("Database Server Connection");
    private static final TString TXT_INFO = TString.exact("Database Server Connection Info");
    private static final TString TXT_SERVER_TYPE = TString.exact("Server Type");
    private static final TString TXT_SERVER_HOST = TString.exact("Server Name");
    private static final TString TXT_CRED_USER = TString.exact("User Name");
    private static final TString TXT_CRED_PASSWORD = TString.exact("Password");

    private final WebComboBox<DBServerType> comboType;
    private final WebComboBox<String> comboAddress;
    private final WebTextbox txtUser;
    private final WebPassword txtPassword;

    /**
     * Copy of the landscape's database servers, refilled in onInitialize and searched by both
     * onUpdate overloads.
     */
    private final List<LandscapeData.DatabaseServer> servers;

    public DatabaseServerWebPanel(final InstallWizard wizard) {
        super(wizard);

        this.servers = new ArrayList<>();

        this.setTitle(TXT_TITLE.toString());
        this.comboType = new WebComboBox<>();
        this.comboType.setName("type");

        this.comboAddress = new WebComboBox<>();
        this.comboAddress.setName("address");

        this.txtUser = new WebTextbox();
        this.txtUser.setName("username");

        this.txtPassword = new WebPassword();
        this.txtPassword.setName("password");

        this.comboType.setWidth(300);
        this.comboAddress.setWidth(300);
        this.txtUser.setWidth(300);
        this.txtPassword.setWidth(300);

        this.addLayout(new WebTableLayout(2))
                .addEmptyRow()
                .addRow(row -> row.add(new WebLabel(TXT_INFO), Integer.MAX_VALUE))
                .addEmptyRow()
                .addRow(row -> {
                    row.add(new WebLabel(TXT_SERVER_TYPE));
                    row.add(comboType);
                })
                .addRow(row -> {
                    row.add(new WebLabel(TXT_SERVER_HOST));
                    row.add(comboAddress);
                })
                .addEmptyRow()
                .addRow(row -> {
                    row.add(new WebLabel(TXT_CRED_USER));
                    row.add(txtUser);
                })
                .addRow(row -> {
                    row.add(new WebLabel(TXT_CRED_PASSWORD));
                    row.add(txtPassword);
                });

        // Order matters: the address list is refilled first, then credentials are looked up for
        // whatever address is selected after the refill.
        comboType.addClickListener(event -> {
            onUpdate(comboType.getSelected());
            onUpdate(comboType.getSelected(), comboAddress.getSelected());
        });
        comboAddress.addClickListener(event -> onUpdate(comboType.getSelected(), comboAddress.getSelected()));
    }

    /**
     * Credentials are blanked so that values from the previously chosen server are not kept.
     * Addresses are added in the list order of servers of this type.
     */
    private void onUpdate(final DBServerType type) {
        comboAddress.clearOptions();
        txtUser.setText("");
        txtPassword.setPassword("");
        servers.stream()
                .filter(s -> s.type().equals(type))
                .map(LandscapeData.DatabaseServer::name)
                .forEach(comboAddress::addOption);
    }

    /**
     * Takes the first server matching both type and name. If there is no match, the user and
     * password fields keep their current contents.
     */
    private void onUpdate(final DBServerType type, final String address) {
        servers.stream()
                .filter(s -> s.type().equals(type))
                .filter(s -> s.name().equals(address))
                .findFirst()
                .ifPresent(server -> {
                    txtUser.setText(server.user());
                    txtPassword.setPassword(server.password());
                });
    }

    @Override
    protected void onInitialize() {
        final ParameterAccess parameters = configuration().parameters();
        final LandscapeData data = parameters.unmarshalOrNew(Parameter.Landscape, LandscapeData.class);
        // Clearing before adding keeps a repeated initialisation from listing each server twice.
        servers.clear();
        servers.addAll(data.getDatabaseServers());

        final Set<DBServerType> availableDbTypes = servers.stream()
                .map(LandscapeData.DatabaseServer::type)
                .collect(Collectors.toSet());

        // Iterating the enum rather than the set lists the types in declaration order and leaves
        // out types that have no server.
        Stream.of(DBServerType.values())
                .filter(availableDbTypes::contains)
                .forEach(value -> comboType.addOption(value, value.toString()));

        // Prefills from the first server in the list, whether or not it is marked as selected.
        data.getDatabaseServers()
                .stream()
                .findFirst()
                .ifPresent(server -> {
                            onUpdate(server.type());
                            onUpdate(server.type(), server.name());
                        }
                );

        // Only the first server marked as selected is used. Its type and name replace the combo
        // contents, and both combos are then disabled.
        data.getDatabaseServers()
                .stream()
                .filter(LandscapeData.DatabaseServer::isSelected)
                .findFirst()
                .ifPresent(server -> {
                    comboType.clearOptions();
                    comboType.addOption(server.type(), server.type().toString());
                    comboAddress.clearOptions();
                    comboAddress.addOption(server.name());
                    onUpdate(server.type(), server.name());

                    // Should not be editable
                    this.comboType.setEnabled(false);
                    this.comboAddress.setEnabled(false);
                });
    }

    @Override
    public void collectData() {
        // All eight keys are cleared so that switching between HANA and MSSQL leaves no values
        // from the other type. The trusted-connection flag is cleared here and never set.
        final ParameterAccess parameters = configuration().parameters();

        // Clear HANA and MSSQL related parameters
        parameters.clear(Parameter.HanaDatabaseServer, Parameter.HanaDatabaseServerPort, Parameter.HanaDatabaseUserID, Parameter.HanaDatabasePassword);
        parameters.clear(Parameter.MssqlDatabaseServer, Parameter.MssqlDatabaseUserID, Parameter.MssqlDatabasePassword, Parameter.MssqlDatabaseTrustedConnection);

        // HANA has its own case. Every other server type is written as MSSQL.
        switch (comboType.getSelected()) {
            case HANA:
                final Matcher serverMatcher = PATTERN_HANA_SERVER.matcher(comboAddress.getSelected());
                // If the address has no host:port part, no HANA value is written, so the user and
                // password are not stored either.
                if (serverMatcher.find()) {
                    parameters.setValue(Parameter.HanaDatabaseServer, serverMatcher.group("address"));
                    parameters.setValue(Parameter.HanaDatabaseServerPort, serverMatcher.group("port"));
                    parameters.setValue(Parameter.HanaDatabaseUserID, txtUser.getText());
                    parameters.setValue(Parameter.HanaDatabasePassword, txtPassword.getPassword());
                }
                break;
            default:
                parameters.setValue(Parameter.MssqlDatabaseServer, comboAddress.getSelected());
                parameters.setValue(Parameter.MssqlDatabaseUserID, txtUser.getText());
                parameters.setValue(Parameter.MssqlDatabasePassword, txtPassword.getPassword());
                break;
        }
    }
}
