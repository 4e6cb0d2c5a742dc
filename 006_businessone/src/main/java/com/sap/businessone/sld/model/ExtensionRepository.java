/*
 * JPA entity for a row of the ExtensionRepositories table: a unique path plus its scheduling
 * settings (flag, start time, interval, user) and a compatibility check flag. The id comes from a
 * database sequence. equals and hashCode compare the same six fields and leave out scheduleUser,
 * so two repositories that differ only in that user count as equal and hash alike.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="ExtensionRepositories")
public class ExtensionRepository extends BaseObject {
	private static final long serialVersionUID = -1715831352838506730L;

	/**
	 * allocationSize=1 makes each insert take the next sequence value directly, so ids follow the
	 * sequence with no preallocated block.
	 */
	@Id
	@SequenceGenerator(name="ExtensionRepositories", sequenceName="SEQ_EXTENSIONREPOSITORIES_ID", allocationSize=1)
	@GeneratedValue(generator="ExtensionRepositories")
	private Integer id;

	@Column(name="Path", unique=true)
	private String path;
	
	@Column(name="Scheduled")
	private boolean scheduled;
	
	/**
	 * TemporalType.TIMESTAMP keeps both the date and the time of day when stored.
	 */
	@Column(name="SchduledTime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date scheduledTime;
	
	@Column(name="ScheduledInterval")
	private int scheduledInterval;
	
	/**
	 * A wrapper type rather than int, so this column can be null when no user is set.
	 */
	@Column(name="ScheduleUser")
	private Integer scheduleUser;
	
	@Column(name="CompatibilityCheckSwitch")
	private boolean compatibilityCheckSwitch;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public int getScheduledInterval() {
		return scheduledInterval;
	}

	public void setScheduledInterval(int scheduledInterval) {
		this.scheduledInterval = scheduledInterval;
	}

	public Date getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(Date scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	
	public boolean getCompatibilityCheckSwitch() {
		return compatibilityCheckSwitch;
	}
	
	public void setCompatibilityCheckSwitch(boolean compatibilityCheckSwitch) {
		this.compatibilityCheckSwitch = compatibilityCheckSwitch;
	}

	public Integer getScheduleUser() {
		return scheduleUser;
	}

	public void setScheduleUser(Integer scheduleUser) {
		this.scheduleUser = scheduleUser;
	}

	/**
	 * Each field is folded in with multiplier 31, and booleans add 1231 for true or 1237 for
	 * false; with every field null, false or 0 the result runs 1, 31, 961, 31028, 961868,
	 * 29817908, 924356385.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + (scheduled ? 1231 : 1237);
		result = prime * result + scheduledInterval;
		result = prime * result
				+ ((scheduledTime == null) ? 0 : scheduledTime.hashCode());
		result = prime * result
				+ (compatibilityCheckSwitch ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of any subclass never equals a plain
		// ExtensionRepository, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		ExtensionRepository other = (ExtensionRepository) obj;
		// Two unsaved objects both with null id pass this step and are then judged by their
		// remaining fields.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (scheduled != other.scheduled)
			return false;
		if (scheduledInterval != other.scheduledInterval)
			return false;
		if (scheduledTime == null) {
			if (other.scheduledTime != null)
				return false;
		} else if (!scheduledTime.equals(other.scheduledTime))
			return false;
		if (compatibilityCheckSwitch != other.compatibilityCheckSwitch)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ExtensionRepository [id=" + id + ", path=" + path + "]";
	}
}
