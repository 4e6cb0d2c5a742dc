/*
 * Holds one process-wide registry of entity classes whose data is encrypted, shared by every
 * factory subclass. It also declares the ways a subclass must build cipher adapters.
 */
package com.sap.businessone.sld.cipher.factory;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.base.BaseObject;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractCryptoFactory {
	
	protected static final Set<Class<? extends BaseObject>> entityCryptoSet = new HashSet<>();
	
	/**
	 * Returns the live set rather than a copy; key rotation iterates it.
	 */
	public static Set<Class<? extends BaseObject>> getEntitSet() {
		return AbstractCryptoFactory.entityCryptoSet;
	}
	
	/**
	 * Duplicates are ignored because the backing set is a HashSet.
	 */
	public static void register(Class<? extends BaseObject> clz) {
		entityCryptoSet.add(clz);
	}
	
	public abstract <T extends CipherAdapter> T createAdapter(Class<T> clazz);
	public abstract <T extends CipherAdapter> T createAdapter(Class<T> clazz, Object[] args);
	public abstract <T extends CipherAdapter> T createAdapter(String alias);
	public abstract <T extends CipherAdapter> T createDefaultAdapter();
}
