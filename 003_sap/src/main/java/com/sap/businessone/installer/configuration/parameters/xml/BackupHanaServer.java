/*
 * Holds the system and database credentials of one backup server as a JAXB-bound backup-server
 * element, and flattens them into one colon-separated string. The getters create empty credential
 * objects on demand, so equals and hashCode, which go through the getters, never see null parts.
 * toShellData reads the fields directly instead of using the getters.
 */
package com.sap.businessone.installer.configuration.parameters.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = BackupHanaServer.TAG_ROOT)
@XmlAccessorType(XmlAccessType.FIELD)
public final class BackupHanaServer {
    static final String TAG_ROOT = "backup-server";

    private SystemCredentials system;

    private DatabaseCredentials database;

    public BackupHanaServer(SystemCredentials system, DatabaseCredentials database) {
        this.system = system;
        this.database = database;
    }

    public BackupHanaServer() {
        super();
    }

    /**
     * Creating the object here means a server unmarshalled without a system element still yields
     * one. The new instance is stored, so later calls return the same object.
     */
    public SystemCredentials getSystem() {
        if (system == null) {
            this.system = new SystemCredentials();
        }
        return system;
    }

    public void setSystem(final SystemCredentials system) {
        this.system = system;
    }

    public DatabaseCredentials getDatabase() {
        if (database == null) {
            this.database = new DatabaseCredentials();
        }
        return database;
    }

    public void setDatabase(final DatabaseCredentials database) {
        this.database = database;
    }

    /**
     * Joins the values in the fixed order address, port, user, password; for example a, 1, u, p
     * gives a:1:u:p.
     */
    public String toShellData() {
        return String.join(":", system.getAddress(), database.getPort(), database.getUser(), database.getPassword());
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof BackupHanaServer)) {
            return false;
        }

        final BackupHanaServer other = (BackupHanaServer) object;

        // Calling the getters may replace null fields on both objects with empty credentials
        // before the comparison.
        return this.getSystem().equals(other.getSystem()) && this.getDatabase().equals(other.getDatabase());
    }

    @Override
    public int hashCode() {
        // Computes (31 + system hash) * 31 + database hash, using the same two parts that equals
        // compares.
        int result = 1;
        result *= 31;
        result += this.getSystem().hashCode();
        result *= 31;
        result += this.getDatabase().hashCode();
        return result;
    }
}
