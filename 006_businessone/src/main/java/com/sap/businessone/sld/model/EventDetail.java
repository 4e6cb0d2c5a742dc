/*
 * Maps one row of EventDetails: a level, a general text, a longer details text and a timestamp,
 * linked to its parent Event through Event_Id. Accessors only read and write the fields.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One detail line of an event.
 */
@Entity
@Table(name = "EventDetails")
@DataService(entitySetName = "EventDetails", entityName = "EventDetail")
public class EventDetail extends BaseObject {

	private static final long serialVersionUID = 757787909391119415L;

	/**
	 * Ids come from SEQ_EVENTDETAILS_ID, one database value per insert because allocationSize is
	 * 1.
	 */
	@Id
	@GeneratedValue(generator = "EventDetails")
	@SequenceGenerator(name = "EventDetails", sequenceName = "SEQ_EVENTDETAILS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Event_Id")
	private Event event;

	@Column(length = 100)
	@DataServiceColumn(name = "Level")
	private String level;

	/**
	 * The column is defined for up to 2048 characters, against 4000 for details; nothing in this
	 * class shortens longer values.
	 */
	@Column(length = 2048)
	@DataServiceColumn(name = "General")
	private String general;

	@Column(length = 4000)
	@DataServiceColumn(name = "Details")
	private String details;

	/**
	 * Stored with both date and time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "Timestamp")
	private Date timestamp;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getGeneral() {
		return general;
	}

	public void setGeneral(String general) {
		this.general = general;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
