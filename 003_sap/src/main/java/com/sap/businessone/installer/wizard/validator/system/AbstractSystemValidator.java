package com.sap.businessone.installer.wizard.validator.system;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;

/**
 * AbstractSystemValidator defines systems specific validation pre-conditions
 * encapsulated by present validation rules.
 */
public abstract class AbstractSystemValidator extends DefaultValidator {

    /**
     * Method retrieves a primary group name of a currently logged on
     * user account.
     *
     * @param machine an abstract entity which represents target
     *                application run environment (i.e. machine).
     * @return either a read group name if present, or an empty string
     * @throws com.sap.businessone.installer.exceptions.ValidationException in case of logical errors
     */
    protected final String getGroupName(Machine machine) throws ValidationException {
        // Runs "id --group --name" through the shell of the target machine.
        ReturnValue result = machine.accessShell().execute("/usr/bin/id", "--group", "--name");

        // Exit code 0 returns the output trimmed, which drops the trailing newline. -101 throws a
        // ValidationException. Any other code returns "", so callers must handle an empty group
        // name.
        switch (result.getCode()) {
            case Constants.ERROR_CONNECTION_FAILED:
                throw new ValidationException(Translation.getString("HanaDatabaseEntry.check.system.password.valid"));

            case 0:
                return result.getOutput().trim();

            default:
                return "";
        }
    }

}
