/*
 * Holds static state shared by all crypto factories: a registry of entity classes whose data is
 * encrypted, and a map from algorithm to adapter. Subclasses decide how adapters are created: by
 * class, by class with constructor arguments, or by alias.
 */
package com.sap.businessone.sld.cipher.factory;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.cipher.dpapi.JdpaiAdapter;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCryptoFactory {

	/**
	 * Filled through register and returned live by getEntitSet, not as a copy.
	 */
	protected static final Set<Class<? extends BaseObject>> entityCryptoSet = new HashSet<Class<? extends BaseObject>>();
	protected static final Map<AlgorithmEnum, CipherAdapter> cryptoaAapterMap = new ConcurrentHashMap<AlgorithmEnum, CipherAdapter>();
	protected static final String DEFAULT_ALGORITHM = AlgorithmEnum.ALG_3DES_DEFAULT.getAlias();
	static {
		// Building the CipherHandler here loads its key from the key store when this class is
		// first initialised, so the store must be ready by then.
		cryptoaAapterMap.put(AlgorithmEnum.ALG_3DES_DEFAULT, new CipherHandler());
		cryptoaAapterMap.put(AlgorithmEnum.ALG_DPAPI, JdpaiAdapter.getInstance());
	}

	public static Set<Class<? extends BaseObject>> getEntitSet() {
		return entityCryptoSet;
	};

	public static void register(Class<? extends BaseObject> clz) {
		entityCryptoSet.add(clz);
	}

	public abstract <T extends CipherAdapter> T createAdapter(Class<T> c);

	public abstract <T extends CipherAdapter> T createAdapter(Class<T> c, Object[] args);
	
	public abstract <T extends CipherAdapter> T createAdapter(String alias);

	public abstract <T extends CipherAdapter> T createDefaultAdapter();
}
