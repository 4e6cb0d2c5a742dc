/*
 * Turns the XML lines printed by the SQL tool into result cells. Each output line holding an
 * sql-result element is unmarshalled into one entry with a row, a column, a column name and a
 * value. Other lines are dropped. The getters read those attributes and supply defaults instead of
 * nulls.
 */
package com.sap.businessone.installer.machine.access.database;

import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.InstallerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

public final class QueryResult {
	@XmlRootElement(name = "sql-result")
	@XmlAccessorType(XmlAccessType.NONE)
	static final class SqlQueryEntry {
		@XmlAttribute(name = "row")
		private String		rowNumber;
		@XmlAttribute(name = "column")
		private String		columnNumber;
		@XmlAttribute(name = "name")
		private String		columnName;
		@XmlAttribute(name = "value")
		private String		value;
	}
	
	private final SqlQueryEntry data;
	
	private QueryResult(SqlQueryEntry data) {
		this.data = data;
	}

	public static Optional<QueryResult> parse(String text) {
		SqlQueryEntry entry = null;
		if (text.contains("sql-result")) {
			entry = InstallerUtils.unmarshal(SqlQueryEntry.class, text.trim());
		}
		return Optional.ofNullable(entry).map(QueryResult::new);
	}
	
	/**
	 * The output lines are copied into a new list before streaming. Their order is kept, so the
	 * first result is the first cell printed.
	 */
	public static List<QueryResult> parse(ReturnValue value) {
		List<String> lines = new ArrayList<>();
		lines.addAll(value.getOutputLines());
		return lines.stream().map(QueryResult::parse)
				.filter(Optional::isPresent).map(Optional::get)
				.collect(Collectors.toList());
	}
	
	/**
	 * A missing or non-numeric attribute gives -1. A digit string too large for an int, such as
	 * "99999999999", passes the check and makes parseInt throw NumberFormatException.
	 */
	public int getRow() {
		return Optional.ofNullable(this.data.rowNumber)
				.filter(x -> x.matches("\\d+"))
				.map(Integer::parseInt)
				.orElse(-1);
	}
	
	public int getColumn() {
		return Optional.ofNullable(this.data.columnNumber)
				.filter(x -> x.matches("\\d+"))
				.map(Integer::parseInt)
				.orElse(-1);
	}
	
	public String getColumnName() {
		return Optional.ofNullable(this.data.columnName).map(String::trim).orElse("");
	}
	
	/**
	 * The value is trimmed, and it is "" when the attribute is absent, so hasValue and callers
	 * never receive null.
	 */
	public String getValue() {
		return Optional.ofNullable(this.data.value).map(String::trim).orElse("");
	}
	
	public boolean hasValue(String value) {
		return this.getValue().equalsIgnoreCase(value);
	}

	public boolean hasColumn(String value) {
		return this.getColumnName().equalsIgnoreCase(value);
	}

	@Override
	public String toString() {
		return InstallerUtils.marshal(this.data);
	}
}
