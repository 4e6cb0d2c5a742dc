/*
 * JPA entity for one row of table OARI keyed by AddOnID, holding an add-on's group, status, event
 * order and shared folder. The one-letter group code and the startup mode name are two views of
 * the same field: getStartupMode reads it and setStartupMode writes it.
 */
package com.sap.businessone.extension.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "OARI")
public class AssignmentInfo {

    @Id
    @Column(name = "\"AddOnID\"")
    private Integer id;

    @Column(name = "\"EGroup\"")
    private String group = "M";

    @Column(name = "\"AStatus\"")
    private String status = "Y";

    @Column(name = "\"EventOrder\"")
    private Integer eventOrder;

    @Column(name = "\"SHFolder\"")
    private String sharedFolder;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getEventOrder() {
        return eventOrder;
    }

    public void setEventOrder(Integer eventOrder) {
        this.eventOrder = eventOrder;
    }

    public String getSharedFolder() {
        return sharedFolder;
    }

    public void setSharedFolder(String sharedFolder) {
        this.sharedFolder = sharedFolder;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * M, A, D and C map to Manual, Automatic, Disabled and Mandatory; null or any other code reads
     * as Manual.
     */
    public String getStartupMode() {
        if (StringUtils.equals(group, "M")) {
            return "Manual";
        } else if (StringUtils.equals(group, "A")) {
            return "Automatic";
        } else if (StringUtils.equals(group, "D")) {
            return "Disabled";
        } else if (StringUtils.equals(group, "C")) {
            return "Mandatory";
        }

        return "Manual";
    }

    /**
     * An unknown or null mode name leaves group unchanged.
     */
    public void setStartupMode(String startupMode) {
        if ("Manual".equals(startupMode)) {
            group = "M";
        } else if ("Automatic".equals(startupMode)) {
            group = "A";
        } else if ("Disabled".equals(startupMode)) {
            group = "D";
        } else if ("Mandatory".equals(startupMode)) {
            group = "C";
        }
    }

    /**
     * Boolean overload of the string setter: true stores Y and false stores N.
     */
    public void setStatus(boolean isEnabled) {
        status = isEnabled ? "Y" : "N";
    }
}
