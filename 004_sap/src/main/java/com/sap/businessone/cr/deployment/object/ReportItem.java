/*
 * Lists report columns. Each constant carries the XML tag that ReportDetail.init looks up, a
 * database column name, and a database type name. Declaration order matters, because init walks
 * values() in this order and stops at the first missing tag. DOCCODE is the only constant with a
 * null tag, so init never fills it. Tag and column names often differ, and nothing in this enum
 * interprets the type strings.
 */
package com.sap.businessone.cr.deployment.object;

public enum ReportItem {
	/**
	 * A null tag makes init skip this item instead of failing.
	 */
	DOCCODE(null, "DocCode", "nvarchar"), 
	/**
	 * The arguments are tag, column, type. For example, NOTES reads tag "Remarks" and pairs it
	 * with column "Notes".
	 */
	DOCNAME("Name", "DocName", "nvarchar"), AUTHOR(
			"Author", "Author", "nvarchar"), NOTES(
			"Remarks", "Notes", "nvarchar"),
	WIDTH("Width", "Width", "smallint"), HEIGHT(
			"Height", "Height", "smallint"), LMARGIN(
			"LeftMargin", "LMargin", "smallint"), RMARGIN(
			"RightMargin", "RMargin", "smallint"), TMARGIN(
			"TopMargin", "TMargin", "smallint"), BMARGIN(
			"BottomMargin", "BMargin", "smallint"),
	CANCHANGE("Editable", "CanChange", "char"), PAPERSIZE(
			"PaperSize", "PaperSize", "nvarchar"), OREINT("Orientation",
			"Oreint", "char"), GRIDSIZE("GridSize", "GridSize", "smallint"), GRIDTYPE("GridType",
			"GridType", "char"), SHOWGRID("ShowGrid", "ShowGrid",
			"char"), SNAPGRID("SnapToGrid","SnapGrid", "char"),
	PICTURE("Picture", "Picture", "ntext"), TYPECODE(
			"TypeCode", "TypeCode", "nvarchar"), FRGNREPORT(
			"ForeignLanguageReport", "FrgnReport", "char"), CANSORT(
			"Sortable", "CanSort", "char"),
	LEADERCODE("LeaderReport", "LeaderCode", "nvarchar"), FOLLOWCODE(
			"FollowUpReport", "FollowCode", "nvarchar"), SWAPONSCRN(
			"ConvertFontInPrintPreview", "SwapOnScrn", "char"), SCREENFONT(
			"PreviewPrintingFont", "ScreenFont", "nvarchar"), SCRFOFFSET(
			"ChangeFontSizeInPreview", "ScrFOffset", "smallint"), SWPINEMAIL(
			"ConvertFontForEMail", "SwpInEmail", "char"), EMIAILFONT(
			"EMailFont", "EmailFont", "nvarchar"), EMFOFFSET(
			"ChangeFontSizeForEMail", "EmFOffset", "smallint"),
	/**
	 * LANGUAGE uses the lowercase tag "language", and getElementsByTagName is case-sensitive, so
	 * the XML must match exactly.
	 */
	QSTRING("Query", "QString", "ntext"), QTYPE("QueryType", "QType", "char"), LANGUAGE(
			"language", "Language", "int"), ROBJCODE(
			"ImpExpObjCode", "RobjCode", "int"), EXTNAME(
			"ExtensionName", "ExtName", "ntext"), EXTONERR(
			"ExtensionErrorAction", "ExtOnErr", "char"), NUMREPARS(
			"RepetitiveAreasNumber", "NumRepArs", "smallint"),
	ALGNFOOTER("AllignFooterToBottom", "AlgnFooter", "char"),
	TIMEFORMAT("TimeFormat", "TimeFormat", "char"), DATEFORMAT(
			"DateFormat", "DateFormat", "char"), DATESEP("DateSeparator",
			"DateSep", "char"), DECSEP("DecimalSeparator", "DecSep", "char"), THOUSSEP(
			"ThousandsSeparator", "ThousSep", "char"),
	PRINTER("Printer", "Printer", "nvarchar"), NUMLAYPAGE(
			"NumberOfLayoutPages", "NumLayPage", "int"), NUMCOPY(
			"NumberOfCopies", "NumCopy", "int"), GBISUPPORT(
			"GBISettingsSupported", "GbiSupport", "char"),
	USE1STPRTR("Use1stPagePrinter", "Use1stPrtr", "char"), PRTR1ST(
			"PrinterForFirstPage", "Prtr1st", "nvarchar"), SHADING(
			"PrintItemBackgrounds", "Shading", "char"),
	/**
	 * TEMPLATE's value is the text content of ReportBinaryData, stored as a string like every
	 * other item.
	 */
	TEMPLATE("ReportBinaryData", "Template", "image"), CATEGORY(
			"ReportCategory", "Category", "char"), CREATEDATE(
			"CreationDate", "CreateDate", "datetime"), UPDATEDATE(
			"DateOfUpdate", "UpdateDate", "datetime"), USERSIGN(
			"UserSignature", "UserSign", "smallint"), USERSIGN2(
			"UpdatingUser", "UserSign2", "smallint"), STATUS("Status",
			"Status", "char"),
	B1VERSION("B1Version", "B1Version", "nvarchar"), CRVERSION(
			"CRVersion", "CRVersion", "nvarchar"),
	LOCAL("Local", "Local", "nvarchar"), USESYSPREF("UseSysPref",
			"UseSysPref", "char"),
	FORMOBILE("ForMobile", "ForMobile", "char"),
	TYPEDETAIL("CsUrl", "TypeDetail", "nvarchar"),
	/**
	 * This reads ForIMCE from the detail file and is separate from the ISIMCE element that Report
	 * reads from the header.
	 */
	ISIMCE("ForIMCE", "IsIMCE", "char");

	/**
	 * These fields are neither private nor final, so code in the same package can change them, and
	 * a change is seen by every user of the constant.
	 */
	String tagName;
	String columnName;
	String dbType;

	public String getTagName() {
		return tagName;
	}

	public String getDBColumnName() {
		return columnName;
	}

	public String getDBType() {
		return dbType;
	}

	private ReportItem(String tagName, String columnName, String dbType) {
		this.tagName = tagName;
		this.columnName = columnName;
		this.dbType = dbType;
	}

}
