package com.sap.businessone.sld.ldap;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.DirContext;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

class LDAPServiceTest {

	/**
	 * A directory that creates entries but, as a domain controller does over a connection without TLS, will not
	 * set a password (LDAP 53, WILL_NOT_PERFORM).
	 */
	public static class Directory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return (Context) Proxy.newProxyInstance(DirContext.class.getClassLoader(), new Class<?>[] { DirContext.class },
					(proxy, method, args) -> {
						switch (method.getName()) {
						case "createSubcontext":
						case "close":
							return null;
						case "modifyAttributes":
							throw new OperationNotSupportedException("[LDAP: error code 53 - WILL_NOT_PERFORM]");
						default:
							throw new UnsupportedOperationException(method.getName());
						}
					});
		}
	}

	/** A new user whose password the directory refuses is not added as far as the caller knows: it gets the error. */
	@Test
	void refusedPasswordOfNewUserReachesCaller() throws Exception {
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, Directory.class.getName());
		LDAPService service = LDAPService.getInstance(environment);
		service.setPrincipalDomain("CN=Users,DC=example,DC=com");

		assertThrows(OperationNotSupportedException.class, () -> service.addUser("frank", "Frank-Passw0rd"));
		service.releaseInstance();
	}
}
