/*
 * JPA entity for one row of the Component table, keyed by the CompID string. Every field is a
 * plain string column with a getter and a setter, and the class contains no logic.
 */
package com.sap.businessone.sbo.entity.commondb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A component registered in the common database (for example a company database, by name). A
 * change of the rows is announced to the other servers with a ServerEvent naming the CompID.
 */
@Entity
@Table(name = "\"Component\"")
public class Component {

	/**
	 * Table and column names are written in escaped double quotes, so the database keeps their
	 * mixed case instead of folding it.
	 */
	@Id
	@Column(name = "\"CompID\"")
	private String compID;

	@Column(name = "\"CompType\"")
	private String compType;

	@Column(name = "\"CompIdent\"")
	private String compIdent;

	/**
	 * The timestamp is held as text, as the column is mapped; this class never parses or converts
	 * it.
	 */
	@Column(name = "\"Timestamp\"")
	private String timestamp;

	public String getCompID() {
		return compID;
	}

	public void setCompID(String compID) {
		this.compID = compID;
	}

	public String getCompType() {
		return compType;
	}

	public void setCompType(String compType) {
		this.compType = compType;
	}

	public String getCompIdent() {
		return compIdent;
	}

	public void setCompIdent(String compIdent) {
		this.compIdent = compIdent;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
