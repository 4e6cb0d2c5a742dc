/*
 * Builds two KeyStoreManage instances over a class path root with no keystore file and checks that
 * their default keys differ, so a key is generated for each new keystore.
 */
package com.sap.businessone.sld.cipher;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyStoreManageTest {

	@Test
	void eachNewKeyStoreGetsItsOwnDefaultKey() throws Exception {
		byte[] first = defaultKeyOfNewKeyStore();
		byte[] second = defaultKeyOfNewKeyStore();
		assertFalse(Arrays.equals(first, second));
	}

	// A manager over a class path root without a keystore file, as on a first run
	private static byte[] defaultKeyOfNewKeyStore() throws Exception {
		// The class path root's URL path is decoded so that folders with spaces or other escaped
		// characters resolve to real files.
		File root = new File(URLDecoder.decode(KeyStoreManage.class.getResource("/").getFile(), "UTF-8"));
		// Deleting the file makes each call start as on a first run. delete just returns false
		// when there is no file.
		new File(root, "META-INF/SLD.KEYSTORE").delete();
		Constructor<KeyStoreManage> constructor = KeyStoreManage.class.getDeclaredConstructor();
		// setAccessible allows the constructor to be called even when it is not public, so each
		// call gets a separate instance.
		constructor.setAccessible(true);
		KeyStoreManage manage = constructor.newInstance();
		manage.init();
		return manage.loadKey("DEFAULT-DESEDE").getEncoded();
	}
}
