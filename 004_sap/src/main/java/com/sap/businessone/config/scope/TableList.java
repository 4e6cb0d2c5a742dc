/*
 * Holds one category's tables and flags, mapped to an element with category, module, editable and
 * includeAll attributes and Table children. ReplicationScopeConf builds these lists and looks them
 * up by category. editable and includeAll are primitives, so an absent attribute reads as false.
 * getTables creates an empty list on first use and so never returns null, and getTableNames reads
 * through it. setTables stores the given list itself, so later changes to that list show here.
 */
package com.sap.businessone.config.scope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TableList")
public class TableList {
	
	@XmlAttribute(name = "category")
	private TableCategory tableCategory;
	@XmlElement(name = "Table")
	private List<ScopeTable> tables;
	@XmlAttribute(name = "module")
	private String module;
	@XmlAttribute(name = "editable")
	private boolean editable;
	@XmlAttribute(name = "includeAll")
	private boolean includeAll;
	
	public List<ScopeTable> getTables() {
		if (tables == null) {
			tables = new ArrayList<ScopeTable>();
		}
		return tables;
	}
	
	public List<String> getTableNames()
	{
		List<String> nameList = new ArrayList<String>();
		for (ScopeTable table : getTables())
		{
			nameList.add(table.getName());
		}
		
		return nameList;
	}

	public void setTables(List<ScopeTable> tables) {
		this.tables = tables;
	}

	public TableCategory getTableCategory() {
		return tableCategory;
	}

	public void setTableCategory(TableCategory tableCategory) {
		this.tableCategory = tableCategory;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isIncludeAll() {
		return includeAll;
	}

	public void setIncludeAll(boolean includeAll) {
		this.includeAll = includeAll;
	}

}
