/*
 * Wraps a list of backup servers as a servers element whose entries bind as repeated server
 * children, and lets one entry be swapped in place.
 */
package com.sap.businessone.installer.configuration.parameters.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = BackupHanaServers.TAG_ROOT)
@XmlAccessorType(XmlAccessType.FIELD)
public final class BackupHanaServers {
    static final String TAG_ROOT = "servers";

    @XmlElement(name = "server")
    private List<BackupHanaServer> servers;

    public BackupHanaServers(List<BackupHanaServer> servers) {
        this.servers = servers;
    }

    public BackupHanaServers() {
        this(null);
    }

    /**
     * A null list, from the no-argument constructor or a document without entries, is replaced by
     * an empty modifiable list that is stored and returned live.
     */
    public List<BackupHanaServer> getServers() {
        if (servers == null) {
            this.servers = new ArrayList<>();
        }
        return servers;
    }

    public void setServers(final List<BackupHanaServer> servers) {
        this.servers = servers;
    }

    /**
     * Matches by equals, so an equal but distinct object counts; only the first match is replaced,
     * and nothing happens when source is absent.
     */
    public void replace(final BackupHanaServer source, final BackupHanaServer destination) {
        final int index = servers.indexOf(source);
        if (index >= 0) {
            servers.set(index, destination);
        }
    }
}
