/*
 * Tomcat NIO HTTP/1.1 protocol whose keystorePass setter decrypts the configured value first; if
 * decryption throws, the trace is printed and no password is set.
 */
package org.apache.coyote.http11;

import com.sap.businessone.sld.CipherAdapterBuilder;

public class SLDHttp11Protocol extends Http11NioProtocol {

	@Override
	public String getKeystorePass() {
		return super.getKeystorePass();
	}

	@Override
	public void setKeystorePass(String keystorePass) {
		try {
			keystorePass = CipherAdapterBuilder.build().decrypt(keystorePass);
			super.setKeystorePass(keystorePass);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
