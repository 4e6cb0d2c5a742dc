/*
 * Declares an empty class with no members and no superclass beyond Object.
 */
package com.sap.businessone.installer.actions.windows.script;

public class WindowsScriptVerifyAction {
}
