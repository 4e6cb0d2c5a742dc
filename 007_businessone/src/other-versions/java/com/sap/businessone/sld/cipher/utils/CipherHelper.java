package com.sap.businessone.sld.cipher.utils;

import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherHelper {
	private final static Logger log = LoggerFactory.getLogger(CipherHelper.class);
	
	/**
	 * Shortcut that uses the input object itself as the fallback result.
	 */
	public static Object useAdapter(Object obj, CryptoDataAdapter typeAdapter, boolean encrypt) {
		return useAdapter(obj, typeAdapter, encrypt, obj);
	}
	public static Object useAdapter(Object obj, CryptoDataAdapter typeAdapter, boolean encrypt ,Object defaultValue) {
		if (typeAdapter != null) {
			if(Collection.class.isAssignableFrom(typeAdapter.adapter().getClass()) 
				|| typeAdapter.adapter().getClass().isArray()){
				return obj;
			}
			try {
				// A new adapter instance is created on every call. Any failure while creating it,
				// encrypting or decrypting is logged; on encryption it is rethrown, otherwise defaultValue is returned.
				CipherAdapter cipherAdapter = (CipherAdapter) typeAdapter.adapter().newInstance();
				if (encrypt) {
					return cipherAdapter.encrypt(obj);
				} else {
					return cipherAdapter.decrypt(obj);
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				if (encrypt) {
					throw new IllegalStateException("Encryption failed", ex);
				}
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
