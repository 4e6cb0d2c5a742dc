/*
 * Builds cipher adapters either reflectively from a class or by algorithm alias. The alias route
 * yields a new 3DES handler or the secure-storage adapter, and the default adapter is the 3DES one
 * reached through that route.
 */
package com.sap.businessone.sld.cipher.factory;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;
import com.sap.businessone.sbo.SBOAuthenticationManager;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoFactory extends AbstractCryptoFactory {
	private static Logger logger = LoggerFactory.getLogger(SBOAuthenticationManager.class);

	@Override
	public <T extends CipherAdapter> T createAdapter(Class<T> clazz) {
		return createAdapter(clazz, null);
	}

	/**
	 * With no arguments, the class needs an accessible no-arg constructor. Otherwise it needs a
	 * public constructor whose parameter types equal the runtime classes of the arguments exactly,
	 * so a null argument fails. Any failure is logged and null is returned instead of an
	 * exception.
	 */
	@Override
	public <T extends CipherAdapter> T createAdapter(Class<T> clazz, Object[] args) {
		CipherAdapter adapter = null;
		try {
			Class adapterClass = Class.forName(clazz.getName());
			if (args == null || args.length == 0) {
				adapter = (CipherAdapter) adapterClass.newInstance();
			} else {
				Class[] argsClass = new Class[args.length];
				for (int i = 0, j = args.length; i < j; i++) {
					argsClass[i] = args[i].getClass();
				}
				Constructor cons = adapterClass.getConstructor(argsClass);
				adapter = (CipherAdapter) cons.newInstance(args);
			}
		} catch (Exception e) {
			logger.error("::CryptoFactory::createAdapter::::", e);
		}
		return (T) adapter;
	}

	/**
	 * An alias outside the two known algorithms throws a RuntimeException. Every 3DES call gets a
	 * fresh CipherHandler, while DPAPI returns whatever SecureStorageCipherAdapter.getInstance
	 * supplies, and a null there also throws.
	 */
	@Override
	public <T extends CipherAdapter> T createAdapter(String alias) {
		AlgorithmEnum algenum = AlgorithmEnum.getByAlias(alias);
		CipherAdapter adapter = null;
		if (algenum == AlgorithmEnum.ALG_3DES_DEFAULT) {
			adapter = new CipherHandler();
		} else if (algenum == AlgorithmEnum.ALG_DPAPI) {
			adapter = SecureStorageCipherAdapter.getInstance();
		} else {
			throw new RuntimeException("alias is not definition.");
		}
		if (adapter == null) {
			throw new RuntimeException("adapter is not find.");
		}
		return (T)adapter;
	}

	@Override
	public <T extends CipherAdapter> T createDefaultAdapter() {
		return createAdapter(AlgorithmEnum.ALG_3DES_DEFAULT.getAlias());
	}
}
