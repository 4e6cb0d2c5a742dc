/*
 * Re-encrypts every stored row of the entity classes registered with CryptoFactory, moving their
 * annotated fields from the current key to a new one. updateKey loads each class's rows by JPQL.
 * For each field marked CryptoDataAdapter, it reads the property with the old key installed in the
 * shared KeyStoreManage and writes it back with the new key installed, then merges the row. The
 * old and new keys are cached in keyMap for the whole run. On any failure the key store captured
 * at the start is put back and an ODataServiceException is thrown.
 */
package com.sap.businessone.sld.cipher.service;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.AfterHandle;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.cipher.KeyStoreManage;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.cipher.exception.CipherException;
import com.sap.businessone.sld.cipher.factory.CryptoFactory;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Key;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoServiceImpl implements CryptoService {

	private static final Logger log = LoggerFactory.getLogger(CryptoServiceImpl.class);

	/**
	 * Holds the "old" and "new" keys of the run in progress; it is filled at the first annotated
	 * field and emptied when a run ends, so every row shares one key pair.
	 */
	private Map<String, Key> keyMap = new HashMap<String, Key>();
	/**
	 * Key store captured at the start of updateKey and reinstated on failure or by
	 * recoverKeyStore; it is null until updateKey runs.
	 */
	private KeyStore keyStore;
	private KeyStoreManage keymanage = KeyStoreManage.getInstance();

	@Override
	public boolean updateKey() {
		Set<Class<? extends BaseObject>> entitySet = CryptoFactory.getEntitSet();
		// With no registered entity classes nothing is re-keyed and false is returned.
		if (entitySet.size() == 0)
			return false;
		EntityManager em = JPASession.currentEntityManager();
		// backup old keystore
		this.keyStore = this.keymanage.getKeyStore();
		try {
			for (Class<? extends BaseObject> entityClass : entitySet) {
				// Builds the query from the simple class name, e.g. a class Foo gives select t
				// from Foo t.
				String querySql = "select t from " + entityClass.getSimpleName() + " t";
				TypedQuery<?> query = em.createQuery(querySql, entityClass);
				List<?> list = query.getResultList();
				if (CollectionUtils.isEmpty(list))
					continue;
				for (Object obj : list) {
					try {
						updateEntity(obj);
					} catch (Exception e) {
						throw e;
					}
					em.merge(obj);
				}
			}
			// every row was read with the one old key and written with the one new key
			keyMap.clear();
		} catch (Exception e) {
			// restore the old key store on failure
			this.keymanage.setKeyStore(this.keyStore);
			this.keyMap.clear();
			throw new ODataServiceException(33);
		}
		return true;
	}

	private void updateEntity(Object obj) throws Exception {
		if (obj == null || obj.getClass().isPrimitive())
			return;
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				continue;
			if (field.getAnnotation(CryptoDataAdapter.class) != null) {
				CryptoDataAdapter adapter = field.getAnnotation(CryptoDataAdapter.class);
				adapter.adapter();
				AlgorithmEnum algorithm = adapter.algorithm();
				// The key pair comes from the algorithm of the first annotated field met; later
				// fields reuse that pair.
				if (keyMap.isEmpty()) {
					// cache old accredit and replace with new accredit
					keyMap.put("old", this.keymanage.loadKey(algorithm.getAlias()));
					keyMap.put("new", algorithm.getSecretKey());	
				}
				String plaintext;
				// The getter runs under the old key and the setter under the new one, so swapping
				// these steps would read or write with the wrong key.
				this.keymanage.updateKey(algorithm.getAlias(), keyMap.get("old")
						.getEncoded());//还原原有的加密key
				plaintext = (String) PropertyUtils.getProperty(obj, field.getName());
				this.keymanage.updateKey(algorithm.getAlias(), keyMap.get("new")
						.getEncoded());
				PropertyUtils.setProperty(obj, field.getName(), plaintext);
			}
		}
	}

	@AfterHandle(format = "refreshKeyStore")
	public void refreshKeyStore() {
		this.keymanage.refresh();
	}

	public void recoverKeyStore() {
		// Puts back the snapshot taken by the last updateKey.
		this.keymanage.setKeyStore(this.keyStore);
	}

	/**
	 * Round-trips "test" through a CipherHandler built on the default 3DES key, printing the key's
	 * algorithm, its encoded length and both results.
	 */
	public static void main(String[] args) throws CipherException {
		Key key = AlgorithmEnum.ALG_3DES_DEFAULT.getSecretKey();
		System.out.println(key.getAlgorithm());
		System.out.println(key.getEncoded().length);
		byte[] bytearr = key.getEncoded();
		new String(bytearr);

		CipherHandler handler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT, bytearr);
		String enstr = handler.encrypt("test");
		System.out.println(enstr);
		String test = handler.decrypt(enstr);
		System.out.println(test);
	}
}
