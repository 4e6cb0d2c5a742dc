/*
 * Matches the target machine's operating system by text. The OS value's string is upper-cased and
 * tested for the substring LINUX or WINDOWS. Instances come only from the two factory methods.
 */
package com.sap.businessone.installer.wizard.requirement.system;

import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;

public final class OsRequirement implements Requirement {
    private final String osName;

    private OsRequirement(String name) {
        osName = name;
    }

    @Override
    public boolean evaluate(WizardContext context) {
        SystemAccess.OS os = context.targetMachine().accessSystem().getOperatingSystem();
        // Substring match, not equality: for example, a text of linux64 becomes LINUX64 and
        // contains LINUX.
        return os.toString().toUpperCase().contains(osName);
    }

    public static OsRequirement allowingLinux() {
        return new OsRequirement("LINUX");
    }

    public static OsRequirement allowingWindows() {
        return new OsRequirement("WINDOWS");
    }
}
