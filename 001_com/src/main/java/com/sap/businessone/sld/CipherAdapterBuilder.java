/*
 * Returns the cipher adapter for the current SLD type: the secure-storage adapter when
 * SLDTypeIdentifier reports OnDemand, otherwise the Jdpapi adapter.
 */
package com.sap.businessone.sld;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.JdpapiCipherAdapter;
import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;

public class CipherAdapterBuilder {
	
	public static CipherAdapter<String, String> build(){
		if(SLDTypeIdentifier.isOnDemand()) {
			return SecureStorageCipherAdapter.getInstance();
		}else {
			return JdpapiCipherAdapter.getInstance();
		}
		
	}
	
}
