/*
 * Declares the platform tool operations (file hashing, keystore checks and SLD queries) and
 * supplies shared text encryption and decryption through CipherUtils.
 */
package com.sap.businessone.installer.machine.access.tools;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.sld.cipher.util.CipherUtils;

public interface ToolAccess extends Machine.MachineAccess {

	default String encrypt(String text) {
		String secured = CipherUtils.encrypt(text);
		// Removes every whitespace character from the encrypted text, so line breaks in the cipher
		// output do not survive, e.g. "ab\ncd" becomes "abcd".
		return String.join("", secured.split("\\s"));
	}

	default String decrypt(String text) {
		return CipherUtils.decrypt(text);
	}

	String calculateMD5(String path);

	ReturnValue checkCertificate(String path, String password);

	String readSldVersion(String address, String port);

	String readSldType(String address, String port);

	String readSldDynamicKey(String address, String port, String user, String password);

	boolean checkSldLogin(String address, String port, String user, String password, String protocol);

	boolean checkSldComponentRegistration(String address, String port, String user, String password, FeatureKey feature);

}
