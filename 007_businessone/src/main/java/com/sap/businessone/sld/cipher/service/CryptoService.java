/*
 * Contract for a key update operation that reports its outcome as a boolean.
 */
package com.sap.businessone.sld.cipher.service;

public interface CryptoService {
	
	public boolean updateKey();
	
}
