/*
 * Checks, for the installation wizard purpose, that a named HANA schema's presence fits the
 * features chosen in the configuration. It opens a database connection from the
 * HanaDatabaseConnection parameter and asks once whether the schema exists. It then applies rules
 * by schema name: SBOCOMMON is checked against its own install or upgrade and against features
 * that need it, COMMON against a B1A_COMMON install, and every other name must already exist. A
 * failed rule throws ValidationException with a translated message.
 */
package com.sap.businessone.installer.wizard.validator.system.hana;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

public final class HanaSchemaValidator extends DefaultValidator {

    private final String schemaName;

    public HanaSchemaValidator(final String schemaName) {
        this.schemaName = schemaName;
        // The requirement built from the INSTALLATION purpose ties this validator to that wizard
        // purpose.
        addRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));
    }

    @Override
    protected void onValidate(WizardContext context) throws ValidationException {
        final Configuration configuration = context.configuration();
        // An empty result, such as a missing connection parameter, raises IllegalStateException
        // rather than a validation message, so this parameter must be set before validation runs.
        final DatabaseAccess dbServer = context.parameters()
                .deserialize(Parameter.HanaDatabaseConnection, DatabaseConnection.class)
                .map(context.targetMachine()::connect)
                .orElseThrow(IllegalStateException::new);

        // Existence is queried before the switch, so the database is contacted even when the "od"
        // branch returns early.
        final boolean schemaExists = dbServer.containsSchema(schemaName);

        // The match ignores case, so a schema given as "sboCommon" follows the SBOCOMMON rules.
        switch (schemaName.toUpperCase()) {
            case "SBOCOMMON":
                // When the landscape server type is "od", none of the SBOCOMMON rules apply.
                if (context.parameters().compare(Parameter.LandscapeServerType, "od")) {
                    return;
                }

                final boolean installingSboCommon = FeatureKey.SERVER_COMMON_DB.hasPurpose(configuration, Purpose.INSTALL);
                final boolean upgradingSboCommon = FeatureKey.SERVER_COMMON_DB.hasPurpose(configuration, Purpose.UPGRADE);

                // Installing the common database needs the schema to be absent, and upgrading it
                // needs the schema to be present.
                if (installingSboCommon && schemaExists) {
                    throw new ValidationException(Translation.getString("validation.hana.database.sbocommon"));
                }
                if (upgradingSboCommon && !schemaExists) {
                    throw new ValidationException(Translation.getString("validation.hana.database.sbocommon.upgrade"));
                }
                // B1A_COMMON, whether installed or upgraded, needs SBOCOMMON either already
                // present or being installed in this same run.
                if (FeatureKey.B1A_COMMON.isSelectedFor(configuration, Purpose.INSTALL, Purpose.UPGRADE) && !schemaExists && !installingSboCommon) {
                    throw new ValidationException(Translation.getString("validation.hana.database.sbocommon.b1a"));
                }
                if (FeatureKey.XAPP.isSelectedFor(configuration, Purpose.INSTALL) && !schemaExists && !installingSboCommon) {
                    // An XAPP install without SBOCOMMON only raises an INFO-severity message,
                    // while an XAPP upgrade below fails at default severity even if SBOCOMMON is
                    // being installed.
                    throw new ValidationException(ValidationException.Severity.INFO, Translation.getString("validation.hana.database.sbocommon.xapps"));
                }
                if (FeatureKey.XAPP.isSelectedFor(configuration, Purpose.UPGRADE) && !schemaExists) {
                    throw new ValidationException(Translation.getString("validation.hana.database.sbocommon.xapps"));
                }
                break;

            case "COMMON":
                // The COMMON schema must not already exist when B1A_COMMON is being installed.
                if (FeatureKey.B1A_COMMON.isSelectedFor(configuration, Purpose.INSTALL) && schemaExists) {
                    throw new ValidationException(Translation.getString("validation.hana.database.common.b1a"));
                }
                break;

            default:
                // Any other schema name must already exist, and the name is formatted into the
                // message.
                if (!schemaExists) {
                    throw new ValidationException(
                            String.format(Translation.getString("validation.hana.database.existence"), schemaName));
                }
                break;
        }
    }
}
