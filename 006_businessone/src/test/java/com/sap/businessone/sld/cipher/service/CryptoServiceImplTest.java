package com.sap.businessone.sld.cipher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.cipher.KeyStoreManage;
import com.sap.businessone.sld.cipher.factory.CryptoFactory;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.model.DKey;

import java.lang.reflect.Proxy;
import java.security.Key;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.jupiter.api.Test;

/**
 * A key update reads every encrypted value with the key in use and writes it again under a new
 * key, which the key store then holds. The rows come from an entity manager that lists them and
 * takes them back as they are.
 */
class CryptoServiceImplTest {

	@Test
	void keyUpdateLeavesEveryRowReadable() {
		String alias = AlgorithmEnum.ALG_3DES_DEFAULT.getAlias();
		KeyStoreManage keys = KeyStoreManage.getInstance();
		Key before = keys.loadKey(alias);

		DKey first = new DKey();
		first.setValue("first value");
		DKey second = new DKey();
		second.setValue("second value");
		List<DKey> rows = Arrays.asList(first, second);
		TypedQuery<?> query = (TypedQuery<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TypedQuery.class }, (proxy, method, args) -> rows);
		EntityManager em = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EntityManager.class },
				(proxy, method, args) -> "createQuery".equals(method.getName()) ? query : args[0]);
		CryptoFactory.register(DKey.class);
		JPASession.putEntityManager(em);
		try {
			assertTrue(new CryptoServiceImpl().updateKey());

			assertEquals("first value", first.getValue());
			assertEquals("second value", second.getValue());
		} finally {
			JPASession.putEntityManager(null);
			keys.updateKey(alias, before.getEncoded());
		}
	}
}
