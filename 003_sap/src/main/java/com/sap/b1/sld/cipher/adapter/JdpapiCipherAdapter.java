/*
 * Singleton string adapter that also exposes key generation; its DataProtector uses local-machine
 * scope and has LinuxSimpleCipher enabled.
 */
package com.sap.b1.sld.cipher.adapter;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.DataProtector;

/**
 * The JdpapiCipherAdapter uses Windows DPAPI in local-machine scope on Windows
 * and {@link com.sap.b1.sld.cipher.impl.LinuxSimpleCipher} on other systems.
 */
public class JdpapiCipherAdapter extends StringCipherAdapter {

    private static JdpapiCipherAdapter instance = new JdpapiCipherAdapter();

    public static CipherAdapter<String, String> getInstance() {
        return instance;
    }

    private JdpapiCipherAdapter() {
        this.dp = new DataProtector();
        this.dp.setLocalMachine(true);
        this.dp.enableSimpleLinuxCipher(true);
    }
    
    /**
     * Delegates to the handler the DataProtector chooses; off Windows that is LinuxSimpleCipher,
     * which answers with an empty string.
     */
    public String GenerateKey()
    {
    	return dp.GenerateKey();
    }
  

    /**
     * Manual round trip: encrypts a sample string, prints the Base64 form, then decrypts it and
     * prints the result.
     */
    public static void main(String[] args) throws CipherException {
    	CipherAdapter<String, String> ep = JdpapiCipherAdapter.getInstance();
		String unencodeStr = "1233456";
		String encode = ep.encrypt(unencodeStr);
		System.out.println("encode:" + encode);
		String decode = ep.decrypt(encode);
		System.out.println(decode);
    }

}
