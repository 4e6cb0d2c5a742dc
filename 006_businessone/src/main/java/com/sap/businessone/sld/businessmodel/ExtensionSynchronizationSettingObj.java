/*
 * Carries schedule settings as a complex type: an enable flag, a start timestamp, an interval and
 * a compatibility-check flag, each read and written through plain getters and setters with no
 * checks.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@ComplexType(name = "ExtensionSynchronizationSettingObj")
public class ExtensionSynchronizationSettingObj {
    /**
     * All four fields are boxed and start null, so unboxing an unset getter result, as in if
     * (getEnableSchedule()), throws NullPointerException.
     */
    @DataServiceColumn(name = "EnableSchedule")
    private Boolean enableSchedule;
    /**
     * TemporalType.TIMESTAMP maps the Date with both date and time of day, not the date alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @DataServiceColumn(name = "StartTime")
    private Date startTime;
    @DataServiceColumn(name = "Interval")
    private Integer interval;
    @DataServiceColumn(name = "EnableCompatibilityCheck")
    private Boolean enableCompatibilityCheck;

    public Boolean getEnableSchedule() {
        return enableSchedule;
    }

    public void setEnableSchedule(Boolean enableSchedule) {
        this.enableSchedule = enableSchedule;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that Date show here too.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Boolean getEnableCompatibilityCheck() {
        return enableCompatibilityCheck;
    }

    public void setEnableCompatibilityCheck(Boolean enableCompatibilityCheck) {
        this.enableCompatibilityCheck = enableCompatibilityCheck;
    }

}
