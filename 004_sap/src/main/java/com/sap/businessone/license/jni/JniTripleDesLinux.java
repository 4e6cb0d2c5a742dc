/*
 * Encrypts and decrypts byte arrays through a native method loaded from the DesJni library, and
 * exchanges all data with it through instance fields rather than arguments. encrypt and decrypt
 * set the direction flag and the input, check that the key is 24 bytes, run the native call, then
 * check the error field and return output. Encryption first pads the input to whole 8-byte blocks,
 * and decryption strips that padding afterwards. Every call overwrites the same fields, so one
 * instance handles one operation at a time.
 */
package com.sap.businessone.license.jni;

import com.sap.businessone.license.Utils;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class JniTripleDesLinux {

	private static final Log log = LogFactory.getLogger(JniTripleDesLinux.class);
	
	byte[] input;
	byte[] output;
	byte[] key;
	byte[] iv = new byte[8];
	int inc;
	int error = 0;

	static {
		log.info("java.library.path=" + System.getProperty("java.library.path"));
		System.loadLibrary("DesJni");
	}

	private native void DES_ncbc_encrypt();

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getInput() {
		return input;
	}

	public void setInput(byte[] input) {
		this.input = input;
	}

	public byte[] getOutput() {
		return output;
	}

	public void setOutput(byte[] output) {
		this.output = output;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public int getInc() {
		return inc;
	}

	public void setInc(int inc) {
		this.inc = inc;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	/**
	 * Also clears any error left by a previous call; a key that was never set fails here with a
	 * NullPointerException.
	 */
	private void beforeProcess() {
		error = 0;
		if (key.length != 24) {
			throw new IllegalArgumentException();
		}
	}

	private void postProcess() {
		if (error != 0) {
			throw new JniException("Jni encode decode error. info="
					+ toString());
		}
	}

	// Pads the input to a multiple of 8 bytes, each pad byte holding the pad length
	private void beforeEncrypt() {
		// Example: 13 bytes give residue 5, so 3 bytes of value 3 are added. A length that is
		// already a multiple of 8, including 0, gets a full extra block of eight 8s.
		int residue = input.length % 8;
		byte[] temp = new byte[input.length + 8- residue];

		System.arraycopy(input, 0, temp, 0, input.length);
		for (int i = input.length; i < temp.length; i++) {
			temp[i] = (byte) (8 - residue);
		}
		input = temp;
	}

	private void afterDecrypt() {
		// The last byte tells how many bytes to drop, so a 16-byte output ending in 3 becomes 13
		// bytes.
		int padding = output[output.length - 1];
		byte[] temp = new byte[output.length - padding];
		System.arraycopy(output, 0, temp, 0, temp.length);
		output = temp;
	}

	public byte[] encrypt(byte[] plainText) {
		inc = 1;
		input = plainText;
		beforeProcess();
		beforeEncrypt();
		if (log.isDebugEnabled()) {
			log.debug("Start encrypt: " + toString());
		}
		DES_ncbc_encrypt();
		postProcess();
		return output;
	}

	public String encryptBase64(byte[] plainText) {
		return new String(Base64.encodeBase64(encrypt(plainText)));
	}

	public byte[] decrypt(byte[] encrypted) throws IOException {
		inc = 0;
		input = encrypted;
		beforeProcess();
		if (log.isDebugEnabled()) {
			log.debug("Start decrypt: " + toString());
		}
		DES_ncbc_encrypt();
		postProcess();
		afterDecrypt();
		return output;
	}

	public byte[] decryptBase64(String encryptText) throws IOException {
		return decrypt(Base64.decodeBase64(encryptText));
	}

	@Override
	public String toString() {
		return "JniTripleDesLinux [inc=" + inc + ", input="
				+ Utils.byte2hex(input) + ", inputLength=" + input.length
				+ ", iv=" + Utils.byte2hex(iv) + ", key="
				+ "***" + ", output=" + Utils.byte2hex(output)
				+ "]";
	}
}
