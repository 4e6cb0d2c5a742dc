/*
 * Creates cipher adapters in two ways: by reflection, which builds a new instance of a given
 * class, or by looking up the shared adapter registered for an algorithm alias.
 */
package com.sap.businessone.sld.cipher.factory;

import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.lang.reflect.Constructor;

public class CryptoFactory extends AbstractCryptoFactory {


	public <T extends CipherAdapter> T createAdapter(Class<T> c) {
		return createAdapter(c, null);
	}

	public <T extends CipherAdapter> T createAdapter(Class<T> c, Object[] args) {
		CipherAdapter adapter = null;
		try {
			Class adapterClass = Class.forName(c.getName());
			if (args == null || args.length == 0) {
				adapter = (CipherAdapter) adapterClass.newInstance();
			} else {
				Class[] argsClass = new Class[args.length];
				// The constructor is matched on the exact runtime classes of args. A subtype or a
				// primitive parameter finds no match, and a null element fails. Any such failure
				// prints a stack trace, and null is returned.
				int j = args.length;
				for (int i = 0; i < j; i++) {
					argsClass[i] = args[i].getClass();
				}
				Constructor cons = adapterClass.getConstructor(argsClass);
				adapter = (CipherAdapter) cons.newInstance(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T) adapter;
	}

	@Override
	public <T extends CipherAdapter> T createAdapter(String alias) {
		// Every call returns the same shared adapter. If the lookup yields none, a
		// RuntimeException is thrown.
		AlgorithmEnum algenum = AlgorithmEnum.getByAlias(alias);
		CipherAdapter adapter = cryptoaAapterMap.get(algenum);
		if (adapter == null) {
			throw new RuntimeException("adapter is not find.");
		}
		return (T) adapter;
	}

	@Override
	public <T extends CipherAdapter> T createDefaultAdapter() {
		return createAdapter(DEFAULT_ALGORITHM);
	}

}
