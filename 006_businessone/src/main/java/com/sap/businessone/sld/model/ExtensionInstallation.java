/*
 * Maps one installation of an extension deployment onto a target server as a JPA entity, stored in
 * the ExtensionInstallations table and also annotated for data-service exposure under the same set
 * name. Each row must reference an ExtensionDeployment and may point at a PresentationServer, a
 * B1WebServer, or neither, plus a free-text status. The two-argument constructors fill exactly one
 * of the two server references. Equality and hashing compare the row's own id, its status and the
 * ids of the related entities rather than the related objects themselves.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows at most one row for each deployment and presentation-server pair;
 * the B1WebServer column is not part of it.
 */
@Entity
@Table(name = "ExtensionInstallations", uniqueConstraints = @UniqueConstraint(columnNames = {
        "ExtensionDeployment_Id", "PresentationServer_Id" }))
@DataService(entitySetName = "ExtensionInstallations", entityName = "ExtensionInstallation")
public class ExtensionInstallation extends BaseObject {

    private static final long serialVersionUID = 883020052468802806L;

    // The sequence uses allocationSize 1, so each insert takes the next sequence value directly
    // and no block of ids is reserved in memory.
    @Id
    @GeneratedValue(generator = "ExtensionInstallations")
    @SequenceGenerator(name = "ExtensionInstallations", sequenceName = "SEQ_EXTENSIONINSTALLATIONS_ID", allocationSize = 1)
    @DataServiceColumn(name = "ID")
    private Integer id;

    // The join column is not nullable, so an instance built with the no-arg constructor must have
    // setExtensionDeployment called before it is persisted.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ExtensionDeployment_Id", nullable = false)
    @DataServiceColumn(name = "ExtensionDeployment")
    private ExtensionDeployment extensionDeployment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PresentationServer_Id")
    @DataServiceColumn(name = "PresentationServer")
    private PresentationServer presentationServer;

    // Every new instance, whichever constructor is used, starts as "ToInstall"; setStatus accepts
    // any string, including null.
    @DataServiceColumn(name = "Status")
    private String status = "ToInstall";

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "B1WebServer_Id")
    @DataServiceColumn(name = "B1WebServer")
    private B1WebServer b1WebServer;

    public ExtensionInstallation() {
    }

    // Leaves b1WebServer null, so this form targets only a presentation server.
    public ExtensionInstallation(final ExtensionDeployment d,
            final PresentationServer server) {
        this.extensionDeployment = d;
        this.presentationServer = server;
    }

    // Leaves presentationServer null, the counterpart of the constructor above.
    public ExtensionInstallation(final ExtensionDeployment d,
            final B1WebServer server) {
        this.extensionDeployment = d;
        this.b1WebServer = server;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public ExtensionDeployment getExtensionDeployment() {
        return this.extensionDeployment;
    }

    public void setExtensionDeployment(final ExtensionDeployment d) {
        this.extensionDeployment = d;
    }

    public PresentationServer getPresentationServer() {
        return this.presentationServer;
    }

    public void setPresentationServer(final PresentationServer ps) {
        this.presentationServer = ps;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(final String s) {
        this.status = s;
    }

    public B1WebServer getB1WebServer() {
        return b1WebServer;
    }

    public void setB1WebServer(B1WebServer server) {
        this.b1WebServer = server;
    }

    @Override
    public String toString() {
        // Building this string calls toString on the related deployment and servers.
        return "ExtensionInstallation[id=" + this.id + ",extensionDeployment="
                + this.extensionDeployment + ",presentServer="
                + this.presentationServer + ",status=" + this.status
                + ",b1webserver=" + this.b1WebServer + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // The runtime classes must match exactly, so an instance of a subclass is never equal to
        // an ExtensionInstallation.
        if (!(o.getClass() == this.getClass())) {
            return false;
        }

        // A related entity matches if both sides hold the same reference, or both are non-null
        // with equal non-null ids. For example, two deployment objects with id 7 match, while two
        // distinct deployment objects whose ids are both null do not.
        ExtensionInstallation ei = (ExtensionInstallation) o;
        // Related entities are compared by their ids
        return (this.id == ei.id || (this.id != null && this.id
                .equals(ei.id)))
                &&
                (this.extensionDeployment == ei.extensionDeployment || (this.extensionDeployment != null
                && ei.extensionDeployment != null && this.extensionDeployment.getId() != null && this.extensionDeployment
                .getId().equals(ei.extensionDeployment.getId())))
                &&
                (this.presentationServer == ei.presentationServer || (this.presentationServer != null
                && ei.presentationServer != null && this.presentationServer.getId() != null && this.presentationServer
                .getId().equals(ei.presentationServer.getId())))
                &&
                (this.b1WebServer == ei.b1WebServer || (this.b1WebServer != null
                && ei.b1WebServer != null && this.b1WebServer.getId() != null && this.b1WebServer
                .getId().equals(ei.b1WebServer.getId())))
                &&
                (this.status == ei.status || (this.status != null && this.status
                        .equals(ei.status)));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each id contributes its int value. For example, id 5 with every other part null or zero
        // gives 31 * 1 + 5 = 36, which then becomes 36 * 31^4 after the four later steps.
        result = prime * result + ((this.id == null) ? 0 : this.id.intValue());
        result = prime
                * result
                + ((this.extensionDeployment == null || this.extensionDeployment.getId() == null) ? 0
                : this.extensionDeployment.getId().intValue());
        result = prime
                * result
                + ((this.presentationServer == null || this.presentationServer.getId() == null) ? 0
                : this.presentationServer.getId().intValue());
        // Status uses String.hashCode, which is consistent with the equals comparison above.
        result = prime * result
                + ((this.status == null) ? 0 : this.status.hashCode());
        result = prime
                * result
                + ((this.b1WebServer == null || this.b1WebServer.getId() == null) ? 0 : this.b1WebServer.getId()
                .intValue());
        return result;
    }

}
