/*
 * Runs one JAAS login from the command line, using the "Config" entry of a jaas.conf file resolved
 * against the working directory, with fixed credentials passed through
 * NamePasswordCallbackHandler; failures are only printed.
 */
package com.sap.businessone.login;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class LoginTest {
	   public static void main(String args[]) {
		    LoginContext lc = null;

		    try {
		      String username = "username";
		      String password = "password";

		      System.setProperty("java.security.auth.login.config", "jaas.conf");

		      lc = new LoginContext("Config", new NamePasswordCallbackHandler(username, password));
		      lc.login();

		    } catch (LoginException le) {
		      le.printStackTrace();
		    } catch (SecurityException se) {
		      se.printStackTrace();
		    }
		  }
}
