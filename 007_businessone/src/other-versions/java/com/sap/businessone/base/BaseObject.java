/*
 * Base for serializable model objects that hands out cipher adapters from one shared CryptoFactory
 * and reads a field's stored value by reflection.
 */
package com.sap.businessone.base;

import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.factory.CryptoFactory;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public abstract class BaseObject implements Serializable {

	private static final long serialVersionUID = -43595392572249818L;

	/**
	 * Static, so every subclass instance shares one factory, which is created on the first adapter
	 * request.
	 */
	private static CryptoFactory cryptoAdapter;

	protected <T extends CipherAdapter> CipherAdapter getCryptoAdapter(Class clz, AlgorithmEnum algorithm) {
		if (cryptoAdapter == null) {
			cryptoAdapter = new CryptoFactory();
		}

		// A null algorithm selects the single-argument factory call; otherwise the algorithm is
		// passed along.
		if (algorithm == null) {
			return cryptoAdapter.createAdapter(clz);
		} else {
			return cryptoAdapter.createAdapter(clz, algorithm);
		}
	}

	protected <T extends CipherAdapter> CipherAdapter getCryptoAdapter(String alias) {
		if (cryptoAdapter == null) {
			cryptoAdapter = new CryptoFactory();
		}
		return cryptoAdapter.createAdapter(alias);
	}

	public String getEncryptedValue(String fieldName) {
		Method method = null;
		try {
			// Plain objects use the JavaBeans getter for the property. CryptoCapable ones use a
			// generated accessor, so field "password" resolves to method "_getPassword$impl".
			if (!CryptoCapable.class.isAssignableFrom(this.getClass())) {
				method = getCryptoWriteMethod(fieldName);
			} else {
				String methodName = "_get" + StringUtils.capitalize(fieldName + "$impl");
				method = this.getClass().getMethod(methodName);
			}
			// Any failure, such as a missing method or a non-String result, is swallowed and
			// yields null.
			return (String) method.invoke(this);
		} catch (Exception e) {
		}
		return null;
	}

	private Method getCryptoWriteMethod(String fieldName) throws IntrospectionException {
		PropertyDescriptor pd = new PropertyDescriptor(fieldName, this.getClass());
		return pd.getReadMethod();
	}

}
