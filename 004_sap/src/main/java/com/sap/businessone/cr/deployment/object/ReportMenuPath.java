/*
 * Holds a single menu object that is created with it and never replaced, so getMenu never returns
 * null; callers fill the menu through its setters.
 */
package com.sap.businessone.cr.deployment.object;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a report sits in the B1 menu (the MenuPath element of header.xml), as stored in OCMN.
 */
public class ReportMenuPath {
	private final ReportMenu menu = new ReportMenu();

	public ReportMenu getMenu() {
		return menu;
	}

	/**
	 * Values are kept as read from the XML text; the object type is a number.
	 */
	@Getter
	@Setter
	public static class ReportMenu {
		private String guid;
		private String name;
		private String objectKey;
		private int objectType;
		private String parent;
		private String sortOrder;
		private String subMenu;
		private String type;

		/**
		 * The type arrives as XML text and is trimmed before parsing, so " 17 " becomes 17. Null
		 * throws NullPointerException, and non-numeric text throws NumberFormatException.
		 */
		public void setObjectType(String objectType) {
			this.objectType = Integer.parseInt(objectType.trim());
		}
	}
}
