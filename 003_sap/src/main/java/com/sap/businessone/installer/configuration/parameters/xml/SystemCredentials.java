/*
 * Value holding an address, user and password, which JAXB binds by field. The three SSL fields are
 * @XmlTransient, so they never reach XML, and an object read back from XML has SSL off and empty
 * common name and CA file. Equality covers all six fields.
 */
package com.sap.businessone.installer.configuration.parameters.xml;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Address of a machine and the operating-system user that logs on to it. SSL settings are used
 * only for remote Windows machines and are not written to XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class SystemCredentials {

    private String address;

    private String user;

    private String password;

    @XmlTransient
    private boolean ssl;

    @XmlTransient
    private String sslCertificateCN = "";

    @XmlTransient
    private String sslCaFile = "";

    public SystemCredentials() {
        super();
    }

    public SystemCredentials(final String address, final String user, final String password) {
        this.address = address;
        this.user = user;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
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

    /**
     * A null common name or CA file is kept as an empty string.
     */
    public void enableSSL(final String certificateCN, final String caFile) {
        this.ssl = true;
        this.sslCertificateCN = Objects.toString(certificateCN, "");
        this.sslCaFile = Objects.toString(caFile, "");
    }

    public boolean isSSL() {
        return ssl;
    }

    public String getSSLCertificateCN() {
        return sslCertificateCN;
    }

    public String getSSLCaFile() {
        return sslCaFile;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SystemCredentials)) {
            return false;
        }
        final SystemCredentials other = (SystemCredentials) object;
        // The SSL state counts: an SSL-enabled object differs from an otherwise equal one,
        // including its own copy read back from XML, where SSL is off.
        return Objects.equals(address, other.address) && Objects.equals(user, other.user)
                && Objects.equals(password, other.password) && ssl == other.ssl
                && sslCertificateCN.equals(other.sslCertificateCN) && sslCaFile.equals(other.sslCaFile);
    }

    @Override
    public int hashCode() {
        // Built from the same six fields as equals, so equal objects give the same hash.
        return Objects.hash(address, user, password, ssl, sslCertificateCN, sslCaFile);
    }

    /**
     * The password is left out, so the text can be logged.
     */
    @Override
    public String toString() {
        // A null user prints as "null", as in "null@hana1".
        return String.format("%s@%s", user, address);
    }
}
