/*
 * Signals a failed authorization step as a RowAccessControlException; some constructors fill
 * MessageFormat placeholders from the extra arguments before passing the text on.
 */
package com.sap.businessone.sld.ac;

import com.sap.odataframework.ac.RowAccessControlException;

import java.text.MessageFormat;

public class AuthorizationException extends RowAccessControlException {

    private static final long serialVersionUID = 7940199906348871794L;

    public AuthorizationException() {
        super();
    }

    public AuthorizationException(String message) {
        super(message);
    }

    /**
     * Example: ("groups {0} not found", [2, 9]) becomes "groups [2, 9] not found". Braces and
     * apostrophes in the message are read as MessageFormat syntax, so a literal apostrophe must be
     * doubled.
     */
    public AuthorizationException(String message, Object... parms) {
        super(MessageFormat.format(message, parms));
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationException(Throwable t, String message, Object... parms) {
        super(MessageFormat.format(message, parms), t);
    }

}
