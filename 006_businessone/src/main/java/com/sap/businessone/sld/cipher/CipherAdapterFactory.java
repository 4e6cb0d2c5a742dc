/*
 * Picks the string cipher adapter: the secure-storage adapter when the global system setting
 * reports on-demand mode, otherwise the Jdpapi adapter.
 */
package com.sap.businessone.sld.cipher;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.JdpapiCipherAdapter;
import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;
import com.sap.businessone.sld.system.SystemGlobalSetting;

public final class CipherAdapterFactory {

	public static CipherAdapter<String, String> getInstance() {
		if (SystemGlobalSetting.isOnDemand())
			return SecureStorageCipherAdapter.getInstance();
		else
			return JdpapiCipherAdapter.getInstance();
	}
}
