/*
 * Static helpers over two encryption routes: the JdpapiCipherAdapter singleton, which works with
 * strings, and a DataProtector with its static key enabled, whose bytes are carried as Base64
 * text. Each helper catches any exception and rethrows it as CipherException with the cause
 * attached.
 */
package com.sap.businessone.sld.cipher.util;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.DataProtector;
import com.sap.b1.sld.cipher.adapter.JdpapiCipherAdapter;

import org.apache.commons.codec.binary.Base64;

public class CipherUtils {

    public static String encrypt(String input) {
        String output = "";
        try {
            output = JdpapiCipherAdapter.getInstance().encrypt(input);
        } catch (Exception e) {
            throw new CipherException("Encrypt with JDPAPI failed", e);
        }
        return output;

    }
    
    public static String encryptBase64(String input) {
        String output = "";
        try {
        	// The input is Base64 text holding UTF-8 bytes; for example "aGk=" decodes to "hi",
        	// and "hi" is what gets encrypted.
        	byte[] data = Base64.decodeBase64(input);
        	String unBasedInput = new String(data,"UTF-8");
            output = JdpapiCipherAdapter.getInstance().encrypt(unBasedInput);
        } catch (Exception e) {
            throw new CipherException("Encrypt Base64 String with JDPAPI failed", e);
        }
        return output;

    }
    
    public static String decrypt(String input) {
        String output = "";
        try {
        	// Carriage returns, line feeds and spaces are stripped so that wrapped text still
        	// decrypts; a null input fails here and is rethrown as CipherException.
        	input = input.replace("\r", "");
        	input = input.replace("\n", "");
        	input = input.replace(" ", "");
            output = JdpapiCipherAdapter.getInstance().decrypt(input);
        } catch (Exception e) {
            throw new CipherException("Decrypt with JDPAPI failed", e);
        }
        return output;
    }
    
    private static String removeLineBreak(String input) {
    	if(input == null) return null;
    	// Tabs are removed as well as line breaks, but spaces are kept; null passes through
    	// unchanged.
    	return input.replaceAll( "[\\t\\n\\r]", "" );
    }

    public static String staticEncrypt(String input) {
        String output = "";
        try {
            DataProtector dp = new DataProtector();
            dp.enableStaticKey(true);
            // The protected bytes are Base64-encoded so staticDecrypt can reverse them: strip
            // breaks, decode, unprotect.
            output = Base64.encodeBase64String(dp.protect(input));
        } catch (Exception e) {
            throw new CipherException("Encrypt with static key failed", e);
        }
        return output;
    }
    
    public static String staticDecrypt(String input) {
        String output = "";
        try {
            DataProtector dp = new DataProtector();
            dp.enableStaticKey(true);
            output = dp.unprotect(Base64.decodeBase64(removeLineBreak(input)));
        } catch (Exception e) {
            throw new CipherException("Decrypt with JDPAPI failed", e);
        }
        return output;
    }
    
    /**
     * Round-trips a sample value through the static-key route and prints both the encrypted text
     * and the recovered value.
     */
    public static void main(String[] args) throws Exception {
        final String value = "sampleuser";
        String encryptstr = staticEncrypt(value);
        System.out.println(encryptstr);
        String decryptstr = staticDecrypt(encryptstr);
        System.out.println(decryptstr);
    }
}
