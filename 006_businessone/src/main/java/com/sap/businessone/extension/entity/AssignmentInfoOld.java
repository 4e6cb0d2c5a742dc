/*
 * JPA entity over the same OARI table and AddOnID key as AssignmentInfo, mapping group, status and
 * event order but not the SHFolder column. Its startup mode accessors translate between the group
 * code and a mode name in the same way.
 */
package com.sap.businessone.extension.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "OARI")
public class AssignmentInfoOld {

    @Id
    @Column(name = "\"AddOnID\"")
    private Integer id;

    @Column(name = "\"EGroup\"")
    private String group = "M";

    @Column(name = "\"AStatus\"")
    private String status = "Y";

    @Column(name = "\"EventOrder\"")
    private Integer eventOrder;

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
     * M, A, D and C read as Manual, Automatic, Disabled and Mandatory. Any other code, including
     * null, reads as Manual, so the codes "X" and "M" look alike here.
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
     * Names other than the four modes leave group as it was; for example, "manual" in lower case
     * changes nothing.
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
     * true stores Y and false stores N, matching the default status Y.
     */
    public void setStatus(boolean isEnabled) {
        status = isEnabled ? "Y" : "N";
    }
}
