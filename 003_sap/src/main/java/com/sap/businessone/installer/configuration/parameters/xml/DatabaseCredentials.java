/*
 * Value holding a port, user and password. Because JAXB binds it by field, all three fields go to
 * XML, including the port, which has no setter. Equality and hash are computed over the same three
 * fields.
 */
package com.sap.businessone.installer.configuration.parameters.xml;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Port of a database server and the database user that logs on to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class DatabaseCredentials {

    private String port;

    private String user;

    private String password;

    /**
     * JAXB needs a no-argument constructor and then fills the fields directly.
     */
    public DatabaseCredentials() {
        super();
    }

    public DatabaseCredentials(final String port, final String user, final String password) {
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof DatabaseCredentials)) {
            return false;
        }
        final DatabaseCredentials other = (DatabaseCredentials) object;
        // Two credentials are equal only when port, user and password all match; a null field
        // equals only another null.
        return Objects.equals(port, other.port) && Objects.equals(user, other.user)
                && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal objects give the same hash.
        return Objects.hash(port, user, password);
    }

    /**
     * The password is left out, so the text can be logged.
     */
    @Override
    public String toString() {
        // A null user or port prints as "null", as in "null@30015".
        return String.format("%s@%s", user, port);
    }
}
