/*
 * Holds the replication scope, a set of table lists grouped as mandatory, optional and illegal,
 * and converts it between XML, a JSON string and plain name lists. XML goes through the shared
 * ScopeMarshaller, after which afterUnmarshal folds the lists into one per category. JSON is read
 * back with regular expressions into lists attached to a copy of the classpath template.
 * initOptionalMap must fill the optionalMap snapshot before updateOptionalList, so that optional
 * tables whose names are kept also keep their included flag. getReplicationScope gives the final
 * names to replicate: every mandatory table plus the included optional ones.
 */
package com.sap.businessone.config.scope;

import com.sap.businessone.util.JSONUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ReplicationScope")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplicationScopeConf {

	@XmlAttribute(name = "version")
	private String version;

	/**
	 * Converted by DateAdapter. afterUnmarshal replaces the value read from XML with the current
	 * time, because the optional and illegal setters stamp it.
	 */
	@XmlAttribute(name = "lastModified")
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date lastModified;

	@XmlAttribute(name = "description")
	private String description;

	/**
	 * Each element is a TableList. The private category helpers below read this field directly
	 * rather than through getScopeList.
	 */
	@XmlElement(name = "TableList")
	private List<TableList> scopeList;

	/**
	 * One marshaller instance, shared by toXml, fromXml and any other caller, since the field is
	 * public and static.
	 */
	@XmlTransient
	public static ScopeMarshaller xmlMarshaller = new ScopeMarshaller();

	@XmlTransient
	private static final String SCOPE_TEMPLATE = "conf/ReplicationScope.xml";

	/**
	 * Maps each name to its optional table as of the last initOptionalMap call. Only
	 * setOptionalTableList reads it, to reuse existing entries, and it is never written to XML.
	 */
	@XmlTransient
	private Map<String, ScopeTable> optionalMap = new HashMap<String, ScopeTable>();

	@XmlTransient
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Formatted with a category name. It matches that quoted key, skips lazily to the first
	 * "dataSet":[ after it, and captures in group 2 everything up to the next ]} (the dataset
	 * objects, or an empty string for []).
	 */
	@XmlTransient
	private static final String TABLELIST_PATTERN_TEMPLATE = "\"%s\"(.*?)\"dataSet\":\\[((?:\\{.*?\\})?)\\]\\}";

	/**
	 * Matches one table object's name and included pairs only when they sit next to each other in
	 * that order with no whitespace. The included value must be one or more word characters in
	 * quotes, such as "true".
	 */
	@XmlTransient
	private static final String TABLE_PATTERN_TEMPLATE = "\"" + JSONElement.NAME.getName() + "\":\"(.+?)\",\""
			+ JSONElement.INCLUDED.getName() + "\":\"(\\w+?)\"";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Creates the list on first access, so callers can add to it even when the XML had no
	 * TableList element.
	 */
	public List<TableList> getScopeList() {
		if (scopeList == null) {
			scopeList = new ArrayList<TableList>();
		}
		return scopeList;
	}

	public void setScopeList(List<TableList> scopeList) {
		this.scopeList = scopeList;
	}

	/**
	 * Mandatory names come first. A name present in both the mandatory and the included optional
	 * tables appears twice, and illegal tables are never added.
	 */
	public List<String> getReplicationScope() {
		// add all mandatory tables
		List<String> repScope = new ArrayList<String>();
		for (ScopeTable table : getMandatoryTableList()) {
			repScope.add(table.getName());
		}
		// add all enabled optional tables
		for (ScopeTable table : getOptionalTableList()) {
			if (table.isIncluded()) {
				repScope.add(table.getName());
			}
		}
		return repScope;
	}

	private List<ScopeTable> getMandatoryTableList() {
		// Collects tables from every mandatory list, skipping any already collected according to
		// equals, so repeats across several mandatory lists are kept once.
		List<ScopeTable> mandatoryList = new ArrayList<ScopeTable>();
		for (TableList tableList : scopeList) {
			if (tableList.getTableCategory().equals(TableCategory.MANDATORY)) {
				for (ScopeTable table : tableList.getTables()) {
					if (!mandatoryList.contains(table)) {
						mandatoryList.add(table);
					}
				}
			}
		}
		return mandatoryList;
	}

	private void setMandatoryTableList(List<ScopeTable> mandatoryList) {
		// Replaces all mandatory lists with one non-editable, include-all list. The new list has
		// no module and is appended at the end of scopeList.
		removeTableList(TableCategory.MANDATORY);
		TableList mandatory = new TableList();
		mandatory.setEditable(false);
		mandatory.setIncludeAll(true);
		mandatory.setTableCategory(TableCategory.MANDATORY);
		mandatory.setTables(mandatoryList);
		scopeList.add(mandatory);
	}

	public List<String> getMandatoryTableNames() {
		List<ScopeTable> mandatoryList = getMandatoryTableList();
		List<String> tableNames = new ArrayList<String>();
		for (ScopeTable table : mandatoryList) {
			tableNames.add(table.getName());
		}

		return tableNames;
	}

	private List<ScopeTable> getIllegalTableList() {
		List<ScopeTable> IllegalList = new ArrayList<ScopeTable>();
		for (TableList tableList : scopeList) {
			if (tableList.getTableCategory().equals(TableCategory.ILLEGAL)) {
				for (ScopeTable table : tableList.getTables()) {
					if (!IllegalList.contains(table)) {
						IllegalList.add(table);
					}
				}
			}
		}
		return IllegalList;
	}

	private void setIllegalTableList(List<ScopeTable> illegalTableList) {
		// Unlike the mandatory setter, this stamps lastModified before replacing every illegal
		// list with one non-editable list.
		this.setLastModified(new Date());
		removeTableList(TableCategory.ILLEGAL);
		TableList illegal = new TableList();
		illegal.setEditable(false);
		illegal.setIncludeAll(false);
		illegal.setTableCategory(TableCategory.ILLEGAL);
		illegal.setTables(illegalTableList);
		scopeList.add(illegal);
	}

	public List<String> getIllegalTableNames() {
		List<ScopeTable> illegalList = getIllegalTableList();
		List<String> tableNames = new ArrayList<String>();
		for (ScopeTable table : illegalList) {
			tableNames.add(table.getName());
		}

		return tableNames;
	}

	// Stored as OPTIONAL
	private List<ScopeTable> getOptionalTableList() {
		// Uses the same collection rule as the mandatory getter: every optional list is scanned
		// and repeated tables are kept once.
		List<ScopeTable> userDefinedList = new ArrayList<ScopeTable>();
		for (TableList tableList : scopeList) {
			if (tableList.getTableCategory().equals(TableCategory.OPTIONAL)) {
				for (ScopeTable table : tableList.getTables()) {
					if (!userDefinedList.contains(table)) {
						userDefinedList.add(table);
					}
				}
			}
		}
		return userDefinedList;

	}

	/**
	 * Returns the first list of the category, or null when there is none; later lists of the same
	 * category are ignored.
	 */
	private TableList getTableList(TableCategory category) {
		for (TableList tableList : scopeList) {
			if (tableList.getTableCategory().equals(category)) {
				return tableList;
			}
		}
		return null;
	}

	private void removeTableList(TableCategory category) {
		// Removing through the iterator lets every list of the category be deleted during the loop
		// without a ConcurrentModificationException.
		Iterator<TableList> tblIter = scopeList.iterator();
		while (tblIter.hasNext()) {
			TableList tblList = tblIter.next();
			if (tblList.getTableCategory().equals(category)) {
				tblIter.remove();
			}
		}
	}

	private void setOptionalTableList(List<ScopeTable> optionalList) {
		this.setLastModified(new Date());

		// With an empty snapshot, the new tables simply replace those of the first optional list,
		// or a new editable list is appended.
		if (optionalMap.isEmpty()) {
			TableList optional = this.getTableList(TableCategory.OPTIONAL);
			if (optional == null) {
				optional = new TableList();
				optional.setEditable(true);
				optional.setIncludeAll(false);
				optional.setTableCategory(TableCategory.OPTIONAL);
				optional.setTables(optionalList);
				scopeList.add(optional);
			} else {
				optional.setTables(optionalList);
			}
		} else {
			// Example: optionalMap holds ORDERS with included=true and the new list is ORDERS,
			// ITEMS, both with included=false. The result keeps the old ORDERS object (true) and
			// adds ITEMS (false). Names missing from the new list are dropped, and optionalMap
			// itself is not refreshed here.
			List<ScopeTable> mergedTables = new ArrayList<ScopeTable>();

			for (ScopeTable table : optionalList) {
				ScopeTable existedTable = optionalMap.get(table.getName());
				if (existedTable != null) {
					mergedTables.add(existedTable);
				} else {
					mergedTables.add(table);
				}
			}

			// Every existing optional list is dropped, so the merged list becomes the only one.
			removeTableList(TableCategory.OPTIONAL);
			TableList optionalMerged = new TableList();
			optionalMerged.setEditable(true);
			optionalMerged.setIncludeAll(false);
			optionalMerged.setTableCategory(TableCategory.OPTIONAL);
			optionalMerged.setTables(mergedTables);
			scopeList.add(optionalMerged);
		}
	}

	public void updateIllegalList(List<String> illegalList) {
		// Each name becomes a table with included=false, and the whole illegal category is
		// replaced rather than extended.
		List<ScopeTable> tables = new ArrayList<ScopeTable>();
		for (String tableName : illegalList) {
			ScopeTable table = new ScopeTable();
			table.setIncluded(false);
			table.setName(tableName);
			tables.add(table);
		}
		this.setIllegalTableList(tables);
	}

	public void updateOptionalList(List<String> optionalList) {
		// New names start excluded; names already in optionalMap keep their earlier flag through
		// setOptionalTableList.
		List<ScopeTable> tables = new ArrayList<ScopeTable>();
		for (String tableName : optionalList) {
			ScopeTable table = new ScopeTable();
			table.setIncluded(false);
			table.setName(tableName);
			tables.add(table);
		}
		this.setOptionalTableList(tables);
	}

	public void initOptionalMap() {
		// Rebuilt from scratch. If two collected tables share a name, the one later in the list
		// wins in the map.
		this.optionalMap.clear();
		for (ScopeTable table : this.getOptionalTableList()) {
			optionalMap.put(table.getName(), table);
		}
	}

	/**
	 * JAXB calls this after filling the fields. The map is filled first, so the optional rebuild
	 * reuses the same table objects. Each setter then rebuilds its category, which merges repeated
	 * lists from the XML and sets lastModified to the current time.
	 */
	@SuppressWarnings("unused")
	private void afterUnmarshal(Unmarshaller marshaller, Object parent) {
		this.initOptionalMap();
		this.setMandatoryTableList(this.getMandatoryTableList());
		this.setOptionalTableList(this.getOptionalTableList());
		this.setIllegalTableList(this.getIllegalTableList());
	}

	/**
	 * Produces one object keyed by the three category names, each holding the form built by
	 * buildTableListJSON. A missing category is still written, as an empty list.
	 */
	public String toJSON() {

		TableList mandatory = this.getTableList(TableCategory.MANDATORY);
		TableList optional = this.getTableList(TableCategory.OPTIONAL);
		TableList illegal = this.getTableList(TableCategory.ILLEGAL);

		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append("{");

		JSONUtil.buildObjectElement(jsonStr, TableCategory.MANDATORY.getName(), buildTableListJSON(mandatory), false);
		JSONUtil.buildObjectElement(jsonStr, TableCategory.OPTIONAL.getName(), buildTableListJSON(optional), false);
		JSONUtil.buildObjectElement(jsonStr, TableCategory.ILLEGAL.getName(), buildTableListJSON(illegal), true);
		JSONUtil.removeExtraComma(jsonStr);
		jsonStr.append("}");

		return jsonStr.toString();
	}

	private static String buildTableListJSON(TableList tblList) {
		// For a null or empty list, this writes count 0, an editable value that is false for a
		// null list and otherwise the list's own flag, and an empty dataSet.
		if (tblList == null || tblList.getTables() == null || tblList.getTables().size() == 0) {
			StringBuilder emptylst = new StringBuilder();
			emptylst.append("{");

			JSONUtil.buildSingleElement(emptylst, JSONElement.COUNT.getName(), 0);
			JSONUtil.buildSingleElement(emptylst, JSONElement.EDITABLE.getName(), (new Boolean(tblList != null && tblList.isEditable())).toString());
			JSONUtil.buildObjectElement(emptylst, JSONElement.DATASET.getName(), "[]", true);
			JSONUtil.removeExtraComma(emptylst);

			emptylst.append("}");
			return emptylst.toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		JSONUtil.buildSingleElement(sb, JSONElement.COUNT.getName(), tblList.getTables().size());
		JSONUtil.buildSingleElement(sb, JSONElement.EDITABLE.getName(), (new Boolean(tblList.isEditable())).toString());

		StringBuilder tableStr = new StringBuilder();
		tableStr.append("[");

		// count tracks the position, so the last object closes with } and each earlier one with
		// },.
		int count = 0;
		for (ScopeTable table : tblList.getTables()) {
			tableStr.append("{");

			JSONUtil.buildSingleElement(tableStr, JSONElement.NAME.getName(), table.getName());
			JSONUtil.buildSingleElement(tableStr, JSONElement.INCLUDED.getName(), (new Boolean(table.isIncluded())).toString());
			JSONUtil.removeExtraComma(tableStr);
			count++;

			if (count == tblList.getTables().size()) {
				tableStr.append("}");
			} else {
				tableStr.append("},");
			}
		}

		JSONUtil.removeExtraComma(tableStr);
		tableStr.append("]");

		JSONUtil.buildObjectElement(sb, JSONElement.DATASET.getName(), tableStr.toString(), true);
		JSONUtil.removeExtraComma(sb);

		sb.append("}");

		return sb.toString();

	}

	/**
	 * Returns an empty string when marshalling fails, after printing the stack trace, so callers
	 * get no exception.
	 */
	public String toXml() {
		String xml = "";
		try {
			xml = xmlMarshaller.marshall(this);
		} catch (Exception e) {
			// TODO: log
			e.printStackTrace();
		}

		return xml;
	}

	public static ReplicationScopeConf fromXml(String xmlStr) throws Exception {
		return xmlMarshaller.unmarshall(xmlStr);
	}

	/**
	 * Takes version, description and lastModified from the classpath template, then replaces its
	 * lists with those parsed from the JSON. Only the snapshot is rebuilt; the afterUnmarshal
	 * merging is not applied to these lists.
	 */
	public static ReplicationScopeConf fromJson(String jsonStr) throws Exception {
		ReplicationScopeConf confTemplate = fromTemplate();
		List<TableList> scopeList = parseTableList(jsonStr);
		confTemplate.setScopeList(scopeList);
		confTemplate.initOptionalMap();

		return confTemplate;

	}

	public static List<TableList> parseTableList(String jsonStr) {
		// The flags for each category are fixed here, not read from the JSON. A category with no
		// parsed tables is left out, so JSON without tables gives an empty list.
		List<TableList> scopeList = new ArrayList<TableList>();
		TableList mandatoryList = new TableList();
		mandatoryList.setEditable(false);
		mandatoryList.setIncludeAll(true);
		mandatoryList.setTableCategory(TableCategory.MANDATORY);
		List<ScopeTable> mandatoryTables = parseScopeTables(TableCategory.MANDATORY, jsonStr);
		mandatoryList.setTables(mandatoryTables);

		TableList optionalList = new TableList();
		optionalList.setEditable(true);
		optionalList.setIncludeAll(false);
		optionalList.setTableCategory(TableCategory.OPTIONAL);
		List<ScopeTable> optionalTables = parseScopeTables(TableCategory.OPTIONAL, jsonStr);
		optionalList.setTables(optionalTables);

		TableList illegalList = new TableList();
		illegalList.setEditable(false);
		illegalList.setIncludeAll(false);
		illegalList.setTableCategory(TableCategory.ILLEGAL);
		List<ScopeTable> illegalTables = parseScopeTables(TableCategory.ILLEGAL, jsonStr);
		illegalList.setTables(illegalTables);

		// only non-empty category lists are kept
		if (mandatoryTables.size() > 0) {
			scopeList.add(mandatoryList);
		}
		if (optionalTables.size() > 0) {
			scopeList.add(optionalList);
		}
		if (illegalTables.size() > 0) {
			scopeList.add(illegalList);
		}

		return scopeList;
	}

	public static List<ScopeTable> parseScopeTables(TableCategory category, String jsonStr) {
		List<ScopeTable> tables = new ArrayList<ScopeTable>();

		// Example: for category optional and text containing "optional":{...,"dataSet":[{A},{B}]},
		// group 2 holds both objects and the inner loop yields one table per matching
		// name/included pair. The pattern is compiled without DOTALL, so the key and its dataSet
		// must be on one line. Without a match, the result is an empty list.
		String rule = String.format(TABLELIST_PATTERN_TEMPLATE, category.getName());
		Pattern listPattern = Pattern.compile(rule);
		Matcher matcher = listPattern.matcher(jsonStr);
		if (matcher.find()) {
			String tableStr = matcher.group(2);
			Pattern tablePattern = Pattern.compile(TABLE_PATTERN_TEMPLATE);
			Matcher tableMatch = tablePattern.matcher(tableStr);
			while (tableMatch.find()) {
				String tableName = tableMatch.group(1);
				String includedStr = tableMatch.group(2);
				// Boolean.valueOf is true only for "true" in any letter case; every other value
				// gives false.
				Boolean isIncluded = Boolean.valueOf(includedStr);
				ScopeTable table = new ScopeTable();
				table.setName(tableName);
				table.setIncluded(isIncluded);
				tables.add(table);
			}
		}

		return tables;
	}

	public static ReplicationScopeConf fromTemplate() throws Exception {
		return fromXml(getReplicationScopeTemplateStr());
	}

	public static String getReplicationScopeTemplateStr() throws Exception {
		ClassLoader loader = ReplicationScopeConf.class.getClassLoader();
		// Resolved from the classpath root through this class's loader, not the thread context
		// loader used for the schema.
		InputStream input = loader.getResourceAsStream(SCOPE_TEMPLATE);
		InputStreamReader rdr = new InputStreamReader(input, "UTF-8");
		StringBuilder xml = new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];
		int reads = 0;
		// read returns -1 at end of stream, which ends the loop. Each chunk holds at most
		// BUFFER_SIZE chars and is appended in order.
		while ((reads = rdr.read(buffer)) > 0) {
			xml.append(buffer, 0, reads);
		}
		return xml.toString();
	}
}
