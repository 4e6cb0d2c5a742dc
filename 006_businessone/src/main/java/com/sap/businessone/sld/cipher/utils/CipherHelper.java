/*
 * Applies the cipher adapter named by a CryptoDataAdapter annotation to one value, in either
 * direction. Each call creates a fresh adapter through its no-arg constructor.
 */
package com.sap.businessone.sld.cipher.utils;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherHelper {
	private static final Logger log = LoggerFactory.getLogger(CipherHelper.class);
	
	public static Object useAdapter(Object obj, CryptoDataAdapter typeAdapter, boolean encrypt) {
		return useAdapter(obj, typeAdapter, encrypt, obj);
	}

	/**
	 * Without an annotation the default value is returned. Failures are logged. On encryption they
	 * throw IllegalStateException; on decryption the default value comes back, which the
	 * three-argument overload sets to the input itself.
	 */
	public static Object useAdapter(Object obj, CryptoDataAdapter typeAdapter, boolean encrypt, Object defaultValue) {
		if (typeAdapter == null) {
			return defaultValue;
		}
		if (Collection.class.isAssignableFrom(typeAdapter.adapter().getClass()) || typeAdapter.adapter().getClass().isArray()) {
			return obj;
		}

		try {
			CipherAdapter cipherAdapter = (CipherAdapter) typeAdapter.adapter().newInstance();
			if (encrypt) {
				return cipherAdapter.encrypt(obj);
			} else {
				return cipherAdapter.decrypt(obj);
			}
		} catch (Exception ex) {
			log.error(LogUtils.getCurMethod() + "Obj:{}::"  , obj == null ? null : obj.getClass().getName() , ex);
			if (encrypt) {
				throw new IllegalStateException("Encryption failed", ex);
			}
			return defaultValue;
		}
	}
}
