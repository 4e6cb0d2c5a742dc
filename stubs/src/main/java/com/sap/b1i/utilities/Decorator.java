/*
 * Stand-in for the integration framework's password decorator (com.sap.b1i.utilities.Decorator); the
 * framework and the way it ciphers passwords in its configuration cannot be had. check() returns the
 * password it is given: every password handed to a step here is plain text.
 */
package com.sap.b1i.utilities;

public class Decorator {

    public String check(String password) {
        return password;
    }
}
